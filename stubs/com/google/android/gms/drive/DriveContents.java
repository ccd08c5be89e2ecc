// Stand-in for Google Drive's DriveContents: the bytes of a file to be created, held in a
// local file.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DriveContents {
    final File file;

    DriveContents(File file) {
        this.file = file;
    }

    public OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(file);
    }
}
