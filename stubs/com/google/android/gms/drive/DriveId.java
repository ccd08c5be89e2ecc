// Stand-in for Google Drive's DriveId: the id of a file that the Drive stand-in keeps.
package com.google.android.gms.drive;

public class DriveId {
    private final String id;

    DriveId(String id) {
        this.id = id;
    }

    public String encodeToString() {
        return "DriveId:" + id;
    }
}
