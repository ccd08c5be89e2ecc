// Stand-in for Google Drive's DriveFile: a file that the Drive stand-in keeps.
package com.google.android.gms.drive;

public class DriveFile {
    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
