/*
 * Uploads each recording that has no Drive id yet, using a GoogleApiClient connected in
 * onStartCommand. The static uploading flag lets only one run proceed at a time. onConnected loads
 * the records list on a new thread, uploads the files one by one with blocking awaits, stores the
 * returned ids and saves the list back. finish stores the time and outcome in the preferences,
 * disconnects, clears the flag and broadcasts again, so listeners hear once at the start and once
 * at the end.
 */
package com.fenbetec.allcallrecord;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.fenbetec.objects.CallRecord;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.plus.Plus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Uploads the recordings to Google Drive, each once: a record's id keeps its Drive file's id.
 * It runs when the user is signed in and it is asked to: Cloud's Sync now (force_sync 1), or
 * TService after a call with auto sync ("cloud") on. Cloud hears of each change through the
 * broadcast getPackageName() + ".sync".
 */
public class SyncService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public static boolean uploading = false;

    GoogleApiClient apiClient;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A forced sync or auto sync counts as a request. A null intent counts as not forced.
        boolean asked = (intent != null && intent.getIntExtra("force_sync", 0) == 1)
                || AppSettings.getBoolean(this, "cloud");
        // A start that arrives while a run is active returns without calling stopSelf, so the
        // running upload keeps its service.
        if (uploading) {
            return START_NOT_STICKY;
        }
        if (!asked || !AppSettings.getBoolean(this, AppSettings.LOGGED_IN)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The flag is set before connecting, so a start that arrives while the client is still
        // connecting is dropped too.
        uploading = true;
        sendBroadcast(new Intent(getPackageName() + ".sync"));
        apiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addApi(Plus.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        apiClient.connect();
        return START_NOT_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        new Thread() {
            @Override
            public void run() {
                // This runs on its own thread because every await below blocks until Drive
                // answers.
                ArrayList<CallRecord> records = CallRecord.loadRecords(SyncService.this);
                boolean allUploaded = true;
                for (CallRecord record : records) {
                    // Records that already have an id are skipped, so each file is uploaded at
                    // most once. A failed upload leaves the id null, so the next run tries again,
                    // and it marks this run as failed.
                    if (record.id == null || record.id.length() == 0) {
                        record.id = upload(new File(record.filePath));
                        allUploaded &= record.id != null;
                    }
                }
                // The list is saved even when some uploads failed, which keeps the ids that did
                // arrive.
                CallRecord.saveRecords(SyncService.this, records);
                finish(allUploaded);
            }
        }.start();
    }

    /** The Drive file's id, or null when the upload failed. */
    String upload(File file) {
        // The upload takes three steps: get new Drive contents, copy the file into their stream,
        // then create a file in the root folder titled with the file's name.
        DriveApi.DriveContentsResult contents = Drive.DriveApi.newDriveContents(apiClient).await();
        if (!contents.getStatus().isSuccess()) {
            return null;
        }
        try {
            AppSettings.copy(file, contents.getDriveContents().getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(file.getName()).build();
        DriveFolder.DriveFileResult result = Drive.DriveApi.getRootFolder(apiClient)
                .createFile(apiClient, changeSet, contents.getDriveContents()).await();
        // The encoded DriveId string is what becomes the record's id.
        return result.getStatus().isSuccess() ? result.getDriveFile().getDriveId().encodeToString() : null;
    }

    void finish(boolean success) {
        // last_sync_result is 0 when every pending file uploaded and 1 otherwise.
        AppSettings.preferences(this).edit()
                .putLong("last_sync", System.currentTimeMillis())
                .putInt("last_sync_result", success ? 0 : 1).apply();
        apiClient.disconnect();
        uploading = false;
        sendBroadcast(new Intent(getPackageName() + ".sync"));
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection ends the run as a failure. That also clears uploading, so a later
        // start can run.
        finish(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
