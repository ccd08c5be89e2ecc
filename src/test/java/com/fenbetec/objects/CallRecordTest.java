/*
 * Checks that CallRecord reads a recording's name, start, direction and duration back from a file
 * named by TService's path builders, and that records are found by scanning the folder. It also
 * covers saved records in the save subfolder, which are split by direction, and a data folder that
 * cannot be listed.
 */
package com.fenbetec.objects;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.fenbetec.allcallrecord.TService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallRecordTest {
    @Test
    public void eachRecordFileNameParsesBackToItsNameStartAndDirection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This constructor leaves the milliseconds at zero, so the parsed timeStart can equal it
        // exactly.
        long start = new GregorianCalendar(2026, 2, 2, 14, 5, 9).getTimeInMillis();
        // A space and a non-ASCII letter check that the name survives encoding and parsing.
        String name = "Zoë Ann";
        // Each row holds the file name, the direction expected back and the name expected back.
        // The encoded builder keeps 1 or 0, and the two builders that take no direction read back
        // as 2. Dan_Smith checks that an underscore inside a name is not taken as a separator.
        Object[][] files = {
                {TService.buildEncodedRecordPath(name, start, 1), 1, name},
                {TService.buildEncodedRecordPath(name, start, 0), 0, name},
                {TService.buildRecordPath(name, start), 2, name},
                {TService.buildFileName(name, start), 2, name},
                {TService.buildEncodedRecordPath("Dan_Smith", start, 1), 1, "Dan_Smith"}};
        for (Object[] named : files) {
            File file = new File(Environment.getExternalStorageDirectory(), "CallRecord_Data/" + named[0] + ".mp3");
            file.getParentFile().mkdirs();
            // One byte is enough, since the duration comes from the metadata registered next and
            // not from the audio.
            Files.write(file.toPath(), new byte[]{1});
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(file)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");

            // The folder's own name, here CallRecord_Data, is passed as the third argument.
            CallRecord record = new CallRecord(file, context, file.getParentFile().getName());
            assertEquals(named[2], record.name);
            assertEquals(start, record.timeStart);
            assertEquals(named[1], record.direction);
            assertEquals(5000, record.duration);
        }
        // with no list kept, the records are found again in the folder
        assertEquals(files.length, CallRecord.loadRecords(context).size());
    }

    @Test
    public void savedRecordsAreLookedForInTheSaveFolderAndAFolderThatCantBeListedGivesNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CallRecord record = new CallRecord();
        record.name = "Ann";
        record.timeStart = new GregorianCalendar(2026, 2, 2, 14, 5, 9).getTimeInMillis();
        record.direction = 1;
        File file = new File(Environment.getExternalStorageDirectory(),
                "CallRecord_Data/save/" + TService.buildEncodedRecordPath(record.name, record.timeStart, 1) + ".mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        record.filePath = file.getPath();
        CallRecord.saveSavedRecords(context, new ArrayList<>(Collections.singletonList(record)));
        assertEquals(1, CallRecord.loadSavedIncoming(context).size());
        assertEquals(0, CallRecord.loadSavedOutgoing(context).size());

        // a file where the folder should be can't be listed
        File folder = new File(Environment.getExternalStorageDirectory(), "CallRecord_Data");
        // Files.delete refuses a directory that is not empty, so the file, the save folder and the
        // remaining children are removed first.
        Files.delete(file.toPath());
        Files.delete(file.getParentFile().toPath());
        for (File child : folder.listFiles()) {
            Files.delete(child.toPath());
        }
        Files.delete(folder.toPath());
        // A plain file now sits at the folder's path, so it lists no entries and loadRecords
        // returns an empty list instead of failing.
        Files.write(folder.toPath(), new byte[]{1});
        assertTrue(CallRecord.loadRecords(context).isEmpty());
    }
}
