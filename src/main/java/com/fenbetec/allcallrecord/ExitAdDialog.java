/*
 * Fills a given Dialog with an advertisement's name, description and banner image, and sets it to
 * fill the screen. The exit button dismisses the dialog and finishes the activity, and the install
 * button opens the ad's store link. setup must run before showDialog, while showDialog and
 * dismissDialog only show or dismiss the dialog they are given.
 */
package com.fenbetec.allcallrecord;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbetec.objects.Advertisement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ExitAdDialog {
    // UI Components
    TextView nameView;
    TextView descView;
    LinearLayout exitButton;
    LinearLayout installButton;
    ImageView bannerView;
    Activity activity;
    // end UI Components
    ImageLoader imageLoader = ImageLoader.getInstance();

    public ExitAdDialog() {
    }

    public void setup(final Activity activity, final Dialog dialog, final Advertisement ad) {
        try {
            // Android requires window features to be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_exit_with_ad);
            this.activity = activity;
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            exitButton = (LinearLayout) dialog.findViewById(R.id.btnExit);
            installButton = (LinearLayout) dialog.findViewById(R.id.btnInstall);
            descView = (TextView) dialog.findViewById(R.id.txtDesc);
            nameView = (TextView) dialog.findViewById(R.id.txtName);
            bannerView = (ImageView) dialog.findViewById(R.id.imgBanner);

            nameView.setText(ad.getName());
            descView.setText(ad.getDescription());
            // false tells the wrapper not to check the view's actual size when loading the banner.
            ImageViewAware aware = new ImageViewAware(bannerView, false);
            imageLoader.displayImage(ad.getImages(), aware);
            dialog.setCancelable(true);
            // A transparent background and match-parent size let the layout fill the screen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(dialog);
                    // Finishes the activity passed to setup, not just the dialog.
                    activity.finish();
                }
            });
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.openStorePage(activity, ad.getLink());
                }
            });

        } catch (Exception e) {
            // An exception skips the remaining steps, so the dialog may be only partly filled or
            // have no click listeners.
            e.printStackTrace();
        }
    }

    public void showDialog(Dialog dialog){
        dialog.show();
    }
    public void dismissDialog(Dialog dialog){
        dialog.dismiss();
    }
}
