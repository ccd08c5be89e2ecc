// Stand-in for Google Drive's DriveApi: new contents are written to a file in the app's cache
// until DriveFolder.createFile keeps them.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

/**
 * Unlike Drive, which uses the signed-in account's storage, this stub makes contents at once in a
 * local cache file and roots folders in app storage.
 */
public class DriveApi {
    public interface DriveContentsResult {
        Status getStatus();

        DriveContents getDriveContents();
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveContents contents = null;
        try {
            contents = new DriveContents(File.createTempFile("drive", null, client.getContext().getCacheDir()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        final DriveContents result = contents;
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            @Override
            public Status getStatus() {
                return result != null ? Status.SUCCESS : Status.FAILURE;
            }

            @Override
            public DriveContents getDriveContents() {
                return result;
            }
        });
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new File(client.getContext().getFilesDir(), "drive"));
    }
}
