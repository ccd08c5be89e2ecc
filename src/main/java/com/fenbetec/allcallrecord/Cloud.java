/*
 * Google Drive account screen. It signs in through a GoogleApiClient with the Drive and Plus APIs,
 * shows the account name and the last sync result, stores the auto-sync flag, and asks SyncService
 * for a manual sync. Connection state lives in the connected field and the LOGGED_IN preference,
 * and each callback that changes it calls updateLoginUi to redraw the controls. A receiver for the
 * package's .sync broadcast refreshes the status line. onCreate must run setupViews before
 * updateLoginUi and loadAds, because those use the views and activity it assigns.
 */
package com.fenbetec.allcallrecord;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Cloud extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private Activity activity;
    private SharedPreferences prefs;
    private LinearLayout loginLayout, syncLayout;
    private TextView loginText, loginDescText, syncText, syncStatusText;
    private CheckBox autoSyncCheck;
    AdView adView;
    com.facebook.ads.AdView fbAdView;
    GoogleApiClient apiClient;
    /**
     * Filled from the Plus account API in onConnected and shown as the login button's text.
     */
    String accountName = "";
    /**
     * True from onConnected until a suspension, a failure, a refused resolution or a sign-out. It
     * decides what updateLoginUi shows and what the login button does.
     */
    boolean connected = false;
    private BroadcastReceiver syncReceiver;

    /**
     * Assigns activity and prefs first, because the listeners, updateLoginUi and showLastSync all
     * read them. prefs is the callRecord preferences file, where the last sync time and result are
     * read.
     */
    void setupViews() {
        activity = this;
        prefs = getSharedPreferences("callRecord", Context.MODE_PRIVATE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.cloud_account);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        AppSettings.setupToolbar(toolbar, activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        loginLayout = (LinearLayout) findViewById(R.id.btnLoginLogout);
        syncLayout = (LinearLayout) findViewById(R.id.btnSync);
        loginText = (TextView) findViewById(R.id.txtLoginLogout);
        loginDescText = (TextView) findViewById(R.id.txtLoginLogoutDes);
        syncText = (TextView) findViewById(R.id.txtSync);
        syncStatusText = (TextView) findViewById(R.id.txtSyncStatus);
        autoSyncCheck = (CheckBox) findViewById(R.id.chkAutoSync);
        autoSyncCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle is saved at once under the cloud key, the same key the screen reads
                // back below and clears on sign-out.
                AppSettings.putBoolean(activity, "cloud", isChecked);
            }
        });
        // The saved flag is restored after the listener is attached, so any change that setChecked
        // reports writes the same value back.
        boolean autoSync = AppSettings.getBoolean(activity, "cloud", false);
        autoSyncCheck.setChecked(autoSync);
        loginLayout.setOnClickListener(this);
        syncLayout.setOnClickListener(this);
        // A sign-in recorded earlier by onConnected reconnects on open. The result arrives later
        // through the connection callbacks, not here.
        if (AppSettings.getBoolean(activity, AppSettings.LOGGED_IN, false)) {
            connectGoogle();
        }
        // Lives from here until unregisterReceiver in onDestroy. Each .sync broadcast re-reads
        // SyncService.uploading to choose the status text.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshSyncStatus();
            }
        };
        registerReceiver(syncReceiver, new IntentFilter(getPackageName() + ".sync"));
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("onConnectionSuspended", "onConnectionSuspended");
        // A suspension only marks the screen signed out. LOGGED_IN stays true, so the next launch
        // reconnects.
        connected = false;
        updateLoginUi();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("onConnected", "onConnected");
        AppSettings.putBoolean(activity, AppSettings.LOGGED_IN, true);
        // Read only here, after the client is connected, and kept for updateLoginUi.
        accountName = Plus.AccountApi.getAccountName(apiClient);
        connected = true;
        updateLoginUi();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("onConnectionFailed ", "connection failed: " + result.getErrorMessage());
        // An error with no resolution shows the Play services error dialog and leaves the screen
        // signed out. An error that has one starts the resolution activity under request code 1,
        // which onActivityResult answers.
        if (!result.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
            connected = false;
            updateLoginUi();
            return;
        }
        try {
            result.startResolutionForResult(this, 1);
        } catch (IntentSender.SendIntentException e) {
            Log.e("as", "Exception while starting resolution activity", e);
            connected = false;
            updateLoginUi();
        }
    }

    void refreshSyncStatus() {
        // While SyncService reports an upload in progress, the status says syncing. Otherwise it
        // shows the stored last sync.
        if (SyncService.uploading) {
            syncStatusText.setText(R.string.syncing);
        } else {
            showLastSync();
        }
    }

    /**
     * Requests two banners. The com.google.android.gms.ads view is shown at first. Once the
     * com.facebook.ads banner loads, it is added to layoutAd and the first view is hidden; on
     * error the first view is made visible.
     */
    void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView = (AdView) findViewById(R.id.ad);
        adView.loadAd(adRequest);



        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.layoutAd);
        fbAdView = new com.facebook.ads.AdView(activity, getString(R.string.banner_ad_fan), AdSize.BANNER_HEIGHT_50);
        fbAdView.loadAd();
        fbAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adLayout.addView(fbAdView);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
    }

    void showLastSync() {
        // last_sync holds epoch milliseconds, and the default 0 shows the not-yet-synced text.
        // last_sync_result 0 reads as complete, and anything else, including the default 2, reads
        // as failed. Any exception is printed and the text is left as it was.
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            Date lastSyncDate = new Date(prefs.getLong("last_sync", 0));
            if (lastSyncDate.getTime() > 0) {
                syncStatusText.setText(String.format(getString(R.string.last_sync), format.format(lastSyncDate), prefs.getInt("last_sync_result", 2) == 0 ? getString(R.string.complete) : getString(R.string.failed)));
            } else {
                syncStatusText.setText(R.string.havent_sync);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateLoginUi() {
        // Signed in, the auto-sync box and the sync button become usable and the account name is
        // shown. accountName + "" turns a null name into the text null.
        if (connected) {
            autoSyncCheck.setEnabled(true);
            syncLayout.setClickable(true);
            syncText.setTextColor(getResources().getColor(R.color.black));
            showLastSync();
            loginText.setText(accountName + "");
            loginDescText.setText(getString(R.string.logout_of_google_drive));
        } else {
            // Shows the stored auto sync, which signing out has set false; a screen that has not
            // connected yet leaves it as it is.
            autoSyncCheck.setChecked(AppSettings.getBoolean(activity, "cloud", false));
            autoSyncCheck.setEnabled(false);
            syncLayout.setClickable(false);
            syncText.setTextColor(getResources().getColor(R.color.txt_disable));
            syncStatusText.setTextColor(getResources().getColor(R.color.txt_disable));
            syncStatusText.setText(getString(R.string.no_sync));
            loginText.setText(getString(R.string.login));
            loginDescText.setText(getString(R.string.login_to_google_drive));
        }
    }

    void connectGoogle() {
        // The client is built once and reused, so later calls only connect again. Success comes
        // through onConnected and errors through onConnectionFailed, not as a return value.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addApi(Plus.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        apiClient.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", "onActivityResult");
        switch (requestCode) {
            case 1:
                // Request code 1 is the resolution started in onConnectionFailed. A successful
                // resolution retries the connection; any other result leaves the screen signed
                // out.
                if (resultCode == RESULT_OK) {
                    Log.e("onActivityResult", "onActivityResult_OK");
                    apiClient.connect();
                } else {
                    connected = false;
                    updateLoginUi();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id. The sync button is clickable only while connected, as set by
        // updateLoginUi, and it starts SyncService with force_sync set to 1.
        if (view.getId() == syncLayout.getId()) {
            Intent intent = new Intent(activity, SyncService.class);
            intent.putExtra("force_sync", 1);
            startService(intent);
        } else if (view.getId() == loginLayout.getId()) {
            if (!connected) {
                connectGoogle();
            } else {
                // Confirming clears the default account, disconnects, and clears both LOGGED_IN
                // and the auto-sync flag. The next launch then does not reconnect, and the
                // auto-sync box reads unchecked.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.logout_of_google_drive)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Plus.AccountApi.clearDefaultAccount(apiClient);
                                apiClient.disconnect();
                                connected = false;
                                AppSettings.putBoolean(activity, AppSettings.LOGGED_IN, false);
                                AppSettings.putBoolean(activity, "cloud", false);
                                updateLoginUi();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                builder.create().show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud);
        setupViews();
        updateLoginUi();
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // fbAdView is created by loadAds in onCreate. The receiver removed below is the one
        // registered in setupViews.
        fbAdView.destroy();
        if (apiClient != null)
            apiClient.disconnect();
        unregisterReceiver(syncReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.share) {
            AppSettings.shareApp(activity);
        }
        // The super call still runs after the home and share items are handled.
        return super.onOptionsItemSelected(item);
    }
}
