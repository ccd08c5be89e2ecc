/*
 * Settings screen that binds each control to a stored value and writes changes back at once.
 * Notification, inbox size, record type and the volume flag live in the "callRecord"
 * SharedPreferences, while language, password, lock and the recording flag go through AppSettings.
 * setupViews looks up every view, loads current values and attaches listeners, and is rerun after
 * a language change to rebuild the layout. The lock checkbox opens Password with a mode chosen
 * from the stored password and lock flag, and onActivityResult stores the returned flag and
 * resyncs the controls. Deleting all records runs on a worker thread and the trim to inboxSize
 * runs in onPause, both holding the CallRecord class lock while they rewrite the record list.
 */
package com.fenbetec.allcallrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdSize;
import com.fenbetec.objects.CallRecord;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.util.ArrayList;

public class Setting extends AppCompatActivity {


    CheckBox chkNotify, chkLock;
    LinearLayout btnCloud;
    SharedPreferences preferences;
    String[] recordTypeNames;
    TextView txtLanguage, txtRecordingStatus, txtRecordingStatusDes, inboxSizeText, recordTypeText, btnChangePassword;
    private Activity activity;
    Switch switchRecorder;
    com.google.android.gms.ads.AdView mAdView;
    com.facebook.ads.AdView adView;
    /**
     * Request code for the Password screen started from the lock checkbox; onActivityResult acts
     * only on this code.
     */
    final int REQUEST_CODE = 2;
    String[] languageLabels, languageCodes;
    CheckBox switchVolume;
    /**
     * languageIndex is the row of the stored code in languageCodes; inboxSize is the record cap
     * read from preferences and enforced in onPause.
     */
    int languageIndex = 0, inboxSize;

    void setupViews() {
        activity = this;

        // setup toolbar
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.setting);
        toolBar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolBar);

        AppSettings.setupToolbar(toolBar, activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        btnCloud = (LinearLayout) findViewById(R.id.btnCloud);
        chkNotify = (CheckBox) findViewById(R.id.chk);
        chkLock = (CheckBox) findViewById(R.id.chkLock);

        // The same file and keys are read again in onPause and in the dialogs below.
        preferences = getSharedPreferences("callRecord", MODE_PRIVATE);
        // Read here so onPause has a cap even if the inbox dialog is never opened; 100 is the
        // default.
        inboxSize = preferences.getInt("inbox_size", 100);

        // notification
        chkNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                preferences.edit().putBoolean("notify", isChecked).apply();
                // Also copied into the static TService.showNotification field, besides the
                // preference.
                TService.showNotification = isChecked;
            }
        });

        // language
        txtLanguage = (TextView) findViewById(R.id.txtLanguage);
        // The two arrays are parallel: the label at an index names the code at the same index.
        languageLabels = getResources().getStringArray(R.array.arr_language);
        languageCodes = getResources().getStringArray(R.array.arr_language_code);
        String languageCode = AppSettings.getText(activity, AppSettings.KEY_LANGUAGE);
        // Stays at the first entry when the stored code matches none of languageCodes.
        languageIndex = 0;

        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCode.equals(languageCodes[i])) {
                languageIndex = i;
                break;
            }
        }
        txtLanguage.setText(languageLabels[languageIndex]);


        // Set after the listener is attached, so when the stored value differs from the checkbox's
        // current state the listener fires and copies it to TService.showNotification too.
        chkNotify.setChecked(preferences.getBoolean("notify", true));

        btnCloud.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, Cloud.class);
                startActivity(i);
            }
        });

        // record type
        recordTypeText = (TextView) findViewById(R.id.recordType);
        recordTypeNames = new String[3];
        recordTypeNames[0] = getString(R.string.inout_call);
        recordTypeNames[1] = getString(R.string.incoming_call);
        recordTypeNames[2] = getString(R.string.outcoming_call);

        // The stored index selects the label directly: 0 for both directions, 1 for incoming, 2
        // for outgoing, in the order of recordTypeNames.
        recordTypeText.setText(recordTypeNames[preferences.getInt("record_type", 0)]);

        // password
        btnChangePassword = (TextView) findViewById(R.id.btnChangePassword);
        String pass = AppSettings.getText(activity, AppSettings.PASSWORD_KEY);

        // With no stored password there is nothing to change, so the button is disabled and drawn
        // in the line color.
        if (pass.length() == 0) {
            btnChangePassword.setEnabled(false);
            btnChangePassword.setTextColor(getResources().getColor(R.color.line));
        } else {
            btnChangePassword.setEnabled(true);
            btnChangePassword.setTextColor(getResources().getColor(R.color.black));
        }

        boolean lockFlag = AppSettings.getBoolean(activity, AppSettings.LOCK_KEY);
        chkLock.setChecked(lockFlag);

        // A click listener rather than a checked-change one, so setChecked calls elsewhere do not
        // start Password.
        chkLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box; each branch below, or onActivityResult
                // afterwards, brings it back in line with the stored flag.
                boolean lockFlag = AppSettings.getBoolean(activity, AppSettings.LOCK_KEY);
                String pass = AppSettings.getText(activity, AppSettings.PASSWORD_KEY);
                Intent i = new Intent();
                i.setClass(activity, Password.class);

                // Three cases: no password opens Password to set one; a password with the lock off
                // just turns the lock on here; the lock on opens Password in disable mode, so
                // turning it off needs the password.
                if (pass.length() == 0) {
                    i.putExtra(AppSettings.EXTRA_MODE, AppSettings.MODE_SET);
                } else {
                    if (!lockFlag) {
                        AppSettings.putBoolean(activity, AppSettings.LOCK_KEY, true);
                        chkLock.setChecked(true);
                        return;
                    } else {
                        i.putExtra(AppSettings.EXTRA_MODE, AppSettings.MODE_DISABLE);
                    }
                }

                startActivityForResult(i, REQUEST_CODE);
            }
        });


        // recording status
        txtRecordingStatus = (TextView) findViewById(R.id.txtRecordingStatus);
        txtRecordingStatusDes = (TextView) findViewById(R.id.txtRecordingStatusDes);
        switchRecorder = (Switch) findViewById(R.id.switchRecorder);

        switchRecorder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateRecordingStatus(isChecked);
                AppSettings.putBoolean(activity, AppSettings.KEY_RECORDING_ENABLED, isChecked);
            }
        });

        // Recording defaults to enabled. The listener is already attached, so if the stored value
        // differs from the switch state it fires and writes the same value back.
        boolean flag = AppSettings.getBoolean(activity, AppSettings.KEY_RECORDING_ENABLED, true);
        updateRecordingStatus(flag);

        // inbox size
        inboxSizeText = (TextView) findViewById(R.id.inboxSize);
        // Integer.MAX_VALUE is shown as the unlimited label; any other stored value is shown as
        // its number.
        inboxSizeText.setText(preferences.getInt("inbox_size", 100) < Integer.MAX_VALUE
                ? String.valueOf(preferences.getInt("inbox_size", 100)) : getString(R.string.unlimited));

        // switch volume max
        switchVolume = (CheckBox) findViewById(R.id.switchVolume);
        switchVolume.setChecked(preferences.getBoolean("volume_max", false));
    }

    /**
     * Sets both texts and the switch from flag; setChecked with the state the switch already has
     * does not fire its listener, so the call from inside the listener does not repeat.
     */
    void updateRecordingStatus(boolean flag) {

        if (flag) {
            txtRecordingStatus.setText(getString(R.string.recordingEnable));
            txtRecordingStatusDes.setText(getString(R.string.recordingEnable_des));
            switchRecorder.setChecked(true);
        } else {
            txtRecordingStatus.setText(getString(R.string.recordingDisable));
            txtRecordingStatusDes.setText(getString(R.string.recordingDisable_des));
            switchRecorder.setChecked(false);
        }
    }


    /**
     * Deletes children depth first, because File.delete fails on a directory that still has
     * entries. Only the result for file itself is returned; child failures are ignored, and a path
     * that does not exist returns false. listFiles returns null on an I/O error, which the null
     * check skips.
     */
    boolean deleteRecursively(File file) {

        if (file.exists()) {
            if (file.isFile()) {
                return file.delete();

            } else if (file.isDirectory()) {
                File[] files = file.listFiles();

                if (files != null)
                    for (File child : files)
                        deleteRecursively(child);
                return file.delete();
            }
        }

        return false;
    }

    /**
     * Loads an AdMob banner into the layout view and a com.facebook.ads banner in code; if the
     * latter loads it is added to layoutAd and the AdMob view hidden, and on its error the AdMob
     * view is made visible.
     */
    void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.ad);
        mAdView.loadAd(adRequest);

        final LinearLayout layoutAd = (LinearLayout) findViewById(R.id.layoutAd);
        adView = new com.facebook.ads.AdView(this, activity.getString(R.string.banner_ad_fan), AdSize.BANNER_HEIGHT_50);

        adView.loadAd();

        adView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                layoutAd.addView(adView);
                mAdView.setVisibility(View.GONE);

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
    }


    /**
     * The file deletion runs on a new thread so it does not block the UI; the toast is posted back
     * with runOnUiThread because it must be shown from the main thread.
     */
    public void deleteAllRecords() {

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Held with onPause, so a list loaded there is never saved over the emptied one
                synchronized (CallRecord.class) {
                    // The whole record folder on external storage is removed, then an empty list
                    // is saved and Main is flagged to reload.
                    File recordsDir = new File(Environment.getExternalStorageDirectory(), "/CallRecord_Data");
                    deleteRecursively(recordsDir);
                    ArrayList<CallRecord> records = new ArrayList<CallRecord>();
                    CallRecord.saveRecords(activity, records);
                    Main.refreshPending = true;
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.deleted, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        thread.start();
    }


    public void changeLanguage(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setTitle(R.string.select);
        // Refreshes languageIndex so the dialog marks the stored choice.
        updateLanguageIndex();

        builder.setSingleChoiceItems(languageLabels, languageIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.putText(activity, AppSettings.KEY_LANGUAGE, languageCodes[which]);
                txtLanguage.setText(languageLabels[which]);
                // Row 0 means the device default, so AppSettings.getDefaultLanguage is applied
                // instead of languageCodes[0].
                String currentLanguage = which == 0 ? AppSettings.getDefaultLanguage() : languageCodes[which];
                AppSettings.setLocale(activity, currentLanguage);
                // Reinflating the layout and rerunning setupViews redraws every label in the new
                // locale.
                setContentView(R.layout.setting);
                setupViews();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Started with startActivity, so the LOCK_KEY result Password sets on success is not read
     * here.
     */
    public void changePassword(View v) {
        Intent i = new Intent();
        i.setClass(activity, Password.class);
        i.putExtra(AppSettings.EXTRA_MODE, AppSettings.MODE_CHANGE);
        startActivity(i);
    }

    public void clear(View v) {
        // Asks for confirmation before deleteAllRecords; cancel only dismisses.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setMessage(R.string.delete_hint).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                deleteAllRecords();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unlike setupViews it does not reset languageIndex to 0, so with no match the previous index
     * stays.
     */
    void updateLanguageIndex() {
        String languageCode = AppSettings.getText(activity, AppSettings.KEY_LANGUAGE);

        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCode.equals(languageCodes[i])) {
                languageIndex = i;
                break;
            }
        }
    }

    public void ignore(View v) {
        Intent i = new Intent();
        i.setClass(activity, ContactIgnore.class);
        startActivity(i);
    }

    public void inboxChange(View v) {
        // The stored cap picks the marked row: 50 gives row 0, 100 row 1, 200 row 2,
        // Integer.MAX_VALUE row 3, and any other value row 1.
        int checkedItem = 1;
        final String[] sizes = new String[]{"50", "100", "200"};
        inboxSize = preferences.getInt("inbox_size", 100);

        switch (inboxSize) {
            case 50:
                checkedItem = 0;
                break;
            case 100:
                checkedItem = 1;
                break;
            case 200:
                checkedItem = 2;
                break;
            case Integer.MAX_VALUE:
                checkedItem = 3;
                break;
            default:
                checkedItem = 1;
                break;
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setSingleChoiceItems(sizes, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rows 0, 1 and 2 give 50, 100 and 200; any other row keeps the default 100. The
                // new cap takes effect in onPause, when the list is trimmed.
                inboxSize = 100;
                switch (which) {
                    case 0:
                        inboxSize = 50;
                        break;
                    case 1:
                        inboxSize = 100;
                        break;
                    case 2:
                        inboxSize = 200;
                        break;
                    default:
                        break;
                }
                preferences.edit().putInt("inbox_size", inboxSize).apply();
                inboxSizeText.setText(sizes[which]);
                dialog.dismiss();
            }
        });

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The intent is null when Password finishes without a result, for example through back, so
        // the stored lock flag stays as it was; either way the password button and lock box are
        // resynced from storage, undoing the click's toggle when nothing changed.
        switch (requestCode) {
            case REQUEST_CODE:
                if (intent != null) {
                    boolean flag = intent.getBooleanExtra(AppSettings.LOCK_KEY, false);
                    AppSettings.putBoolean(activity, AppSettings.LOCK_KEY, flag);
                }

                String pass = AppSettings.getText(activity, AppSettings.PASSWORD_KEY);
                if (pass.length() == 0) {
                    btnChangePassword.setEnabled(false);
                    btnChangePassword.setTextColor(getResources().getColor(R.color.line));
                } else {
                    btnChangePassword.setEnabled(true);
                    btnChangePassword.setTextColor(getResources().getColor(R.color.black));
                }

                boolean lockFlag = AppSettings.getBoolean(activity, AppSettings.LOCK_KEY);
                chkLock.setChecked(lockFlag);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        setupViews();
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Trimmed on leaving, before Main resumes and lists the records
        synchronized (CallRecord.class) {
            ArrayList<CallRecord> records = CallRecord.loadRecords(this);

            if (records.size() > inboxSize) {

                while (records.size() > inboxSize) {
                    records.get(records.size() - 1).deleteFile();
                    records.remove(records.size() - 1);
                }

            }
            CallRecord.saveRecords(this, records);
            Main.refreshPending = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.share:
                AppSettings.shareApp(activity);
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the chosen row itself as record_type, so the order of recordTypeNames fixes what each
     * stored value means.
     */
    public void recordType(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setTitle(R.string.record_call_type);
        int item = preferences.getInt("record_type", 0);

        builder.setSingleChoiceItems(recordTypeNames, item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                preferences.edit().putInt("record_type", which).apply();
                recordTypeText.setText(recordTypeNames[which]);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void volume(View v) {
        // Toggles from the stored value rather than the checkbox, then sets both to match.
        boolean flag = !preferences.getBoolean("volume_max", false);
        switchVolume.setChecked(flag);
        preferences.edit().putBoolean("volume_max", flag).apply();
    }

}
