// Stand-in for Google Drive's DriveFolder: createFile moves the contents into the folder, named
// by the new file's id and its title.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.UUID;

/**
 * Unlike Drive, which uploads the file, this stub only renames the local contents file into the
 * folder, so a failed rename gives FAILURE status.
 */
public class DriveFolder {
    public interface DriveFileResult {
        Status getStatus();

        DriveFile getDriveFile();
    }

    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        String id = UUID.randomUUID().toString();
        boolean kept = (folder.isDirectory() || folder.mkdirs())
                && contents.file.renameTo(new File(folder, id + "_" + changeSet.title));
        final DriveFile file = kept ? new DriveFile(new DriveId(id)) : null;
        return new PendingResult<DriveFileResult>(new DriveFileResult() {
            @Override
            public Status getStatus() {
                return file != null ? Status.SUCCESS : Status.FAILURE;
            }

            @Override
            public DriveFile getDriveFile() {
                return file;
            }
        });
    }
}
