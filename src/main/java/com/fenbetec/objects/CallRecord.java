/*
 * Describes one recorded call and loads, saves and filters lists of them. A record comes from one
 * of two constructors: one parses an .mp3 file name and its folder name under CallRecord_Data, the
 * other reads an entry written by toJson. The static loaders read a JSON list from shared
 * preferences or a fallback data file. When no listed file exists, they scan the folder instead.
 * The main list lives under key "callRecord" and in db.data, the saved list under
 * "callRecordSaved" and in dbSave.data, with audio in the save subfolder.
 */
package com.fenbetec.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fenbetec.allcallrecord.AppSettings;
import com.fenbetec.allcallrecord.TService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRecord {

    /**
     * name holds the URL-decoded first part of the file name; the file constructor leaves number
     * and avatar empty except through AppSettings.fillContactInfo.
     */
    public String number, avatar, name;

    /**
     * duration is in milliseconds as the media metadata reports it; timeStart is epoch
     * milliseconds parsed from the file and folder names.
     */
    public long duration, timeStart;

    // 1 = incoming, 0 = outgoing, 2 = not told by the file name
    public int direction;

    /**
     * filePath is the absolute path of the audio file, or "" when the JSON constructor finds none
     * of its candidate paths; id is only carried through JSON.
     */
    public String filePath, id;

    /**
     * Playback volume, 1 unless JSON stores another value.
     */
    public float volume;

    public CallRecord() {
        number = "";
        avatar = "";
        name = "";
        volume = 1f;
    }

    /**
     * Accepts name_ddMMyyyy_HHmmss (date in the name, direction 2), name_HHmmss_in or
     * name_HHmmss_out (date from a dd_MM_yyyy folderName), or name_HHmmss (date from folderName,
     * direction 2). Any other part count sets only filePath. A parse failure or missing duration
     * throws out of the constructor; the folder scans catch this and skip the file.
     */
    public CallRecord(File file, Context context, String folderName) throws ParseException, IOException {
        this();

        // Removes ".mp3" wherever it appears and then splits, so a name that itself contains an
        // underscore gives extra parts and matches no branch.
        String[] parts = file.getName().replace(".mp3", "").split("_");

        direction = 2;

        if (parts.length == 3) {
            // A third part other than in/out is read as the time of a date-in-name file, such as
            // "5551234_ddMMyyyy_HHmmss".
            if (!parts[2].equals("in") && !parts[2].equals("out")) {
                try {
                    name = URLDecoder.decode(parts[0], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    name = parts[0];
                }
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.US);
                // Rejoins the date and time with the underscore that split removed, so the text
                // matches the pattern.
                timeStart = sdf.parse(parts[1] + "_" + parts[2]).getTime();

                Uri uri = Uri.fromFile(file);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                retriever.setDataSource(context, uri);

                // extractMetadata gives the milliseconds as text; a null or non-numeric value
                // makes parseInt throw.
                duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                // Passes the raw, still URL-encoded first part, while name holds the decoded form.
                AppSettings.fillContactInfo(parts[0], context, this);
            } else {

                try {
                    name = URLDecoder.decode(parts[0], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    name = parts[0];
                }
                SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HHmmss", Locale.US);
                // With folderName "" (a top-level file) the text "_HHmmss" cannot match, so parse
                // throws ParseException; in/out names load only from inside a dated folder.
                timeStart = sdf.parse(folderName + "_" + parts[1]).getTime();

                Uri uri = Uri.fromFile(file);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                retriever.setDataSource(context, uri);

                duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                AppSettings.fillContactInfo(parts[0], context, this);
                // Only "in" means incoming; "out" gives 0.
                if (parts[2].equals("in"))
                    direction = 1;
                else
                    direction = 0;

            }

        }

        // A two-part name carries no direction, so direction stays 2.
        if (parts.length == 2) {

            try {
                name = URLDecoder.decode(parts[0], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                name = parts[0];
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HHmmss", Locale.US);
            timeStart = sdf.parse(folderName + "_" + parts[1]).getTime();
            Uri uri = Uri.fromFile(file);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            retriever.setDataSource(context, uri);

            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
            AppSettings.fillContactInfo(parts[0], context, this);
        }

        // Set for every file, even when no branch matched.
        this.filePath = file.getAbsolutePath();
    }

    /**
     * Does not chain to the empty constructor, so every field is set here. A non-empty stored
     * "file" is kept without checking that it exists; otherwise the path is rebuilt from name,
     * timeStart and direction.
     */
    public CallRecord(JSONObject obj, boolean save) {
        timeStart = obj.optLong("timeStart");
        duration = obj.optLong("duration");

        number = obj.optString("number");

        // Stored "in" may be an int, as toJson writes it, or a boolean. A boolean is not a number,
        // so optInt returns the -1 fallback and optBoolean decides: true gives 1, false or a
        // missing key gives 0.
        direction = obj.optInt("in", -1);

        if (direction == -1)
            direction = obj.optBoolean("in") ? 1 : 0;

        name = obj.optString("name");

        avatar = obj.optString("ava");

        id = obj.optString("id");

        if (obj.has("volume"))
            volume = (float) obj.optDouble("volume");
        else
            volume = 1f;

        filePath = obj.optString("file");
        if (filePath.length() > 0)
            return;

        ArrayList<String> paths = new ArrayList<String>();

        // Tries three TService naming schemes in order, under the save subfolder when save is
        // true; the first existing file wins, and if none exists filePath stays empty.
        if (!save) {
            paths.add(Environment.getExternalStorageDirectory() + "/CallRecord_Data/" + TService.buildEncodedRecordPath(name, timeStart, direction) + ".mp3");
            paths.add(Environment.getExternalStorageDirectory() + "/CallRecord_Data/" + TService.buildRecordPath(name, timeStart) + ".mp3");
            paths.add(Environment.getExternalStorageDirectory() + "/CallRecord_Data/" + TService.buildFileName(name, timeStart) + ".mp3");
        } else {
            paths.add(Environment.getExternalStorageDirectory() + "/CallRecord_Data/save/" + TService.buildEncodedRecordPath(name, timeStart, direction) + ".mp3");
            paths.add(Environment.getExternalStorageDirectory() + "/CallRecord_Data/save/" + TService.buildRecordPath(name, timeStart) + ".mp3");
            paths.add(Environment.getExternalStorageDirectory() + "/CallRecord_Data/save/" + TService.buildFileName(name, timeStart) + ".mp3");
        }

        filePath = "";
        for (String tempPath : paths) {
            if (new File(tempPath).exists()) {
                filePath = tempPath;
                break;
            }
        }
    }

    /**
     * Writes direction as an int under "in", the form the JSON constructor reads first. A null id
     * removes the key, which reads back as "".
     */
    private JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("timeStart", timeStart);
            obj.put("duration", duration);
            obj.put("number", number);
            obj.put("ava", this.avatar);
            obj.put("in", direction);
            obj.put("name", this.name);
            obj.put("id", id);
            obj.put("volume", volume);
            obj.put("file", filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Keeps records of the given direction whose file exists at the encoded-name path, which is
     * checked here instead of record.filePath. Invalid JSON, including an empty string, gives an
     * empty list; a non-object element stops the loop and returns what was collected so far.
     */
    private static ArrayList<CallRecord> filterByDirection(String json, int direction, boolean save) {
        ArrayList<CallRecord> records = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                CallRecord record = new CallRecord(jsonArray.getJSONObject(i), save);
                if (record.direction == direction) {

                    String filePath = TService.buildEncodedRecordPath(record.name, record.timeStart, record.direction);

                    File checkFile = new File(Environment.getExternalStorageDirectory() + "/CallRecord_Data/" + (save ? "save/" : "") + filePath + ".mp3");
                    if (checkFile.exists())
                        records.add(record);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Keeps only records whose filePath names an existing file; an empty filePath never matches.
     * Errors are handled as in filterByDirection.
     */
    public static ArrayList<CallRecord> parseRecords(String json, boolean save) {
        ArrayList<CallRecord> records = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                CallRecord record = new CallRecord(jsonArray.getJSONObject(i), save);

                File checkFile = new File(record.filePath);
                if (checkFile.exists())
                    records.add(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return records;
    }

    public static JSONArray toJsonArray(ArrayList<CallRecord> records) {
        JSONArray jsonArray = new JSONArray();

        for (CallRecord record : records) {
            jsonArray.put(record.toJson());
        }

        return jsonArray;
    }

    /**
     * Stores the list in preferences, applied asynchronously, and overwrites dbSave.data. The
     * folder is not created here, so if it is missing, createNewFile throws and only the
     * preferences copy is written.
     */
    public static void saveSavedRecords(Context context, ArrayList<CallRecord> records) {
        SharedPreferences preferences = context.getSharedPreferences("callRecord", Context.MODE_PRIVATE);
        String jsonData = CallRecord.toJsonArray(records).toString();
        preferences.edit().putString("callRecordSaved", jsonData).apply();

        //save to file
        File newFile = new File(Environment.getExternalStorageDirectory() + "/CallRecord_Data", "dbSave.data");
        try {
            if (!newFile.exists()) {
                if (newFile.createNewFile()) {
                    Log.e("create", "file");
                }
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                fileOutputStream.write(jsonData.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the preference value unless it is empty or "[]". Otherwise it returns the whole
     * db.data file, created empty when absent, and only if reading fails does it return the
     * preference value again.
     */
    public static String loadRecordsJson(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("callRecord", Context.MODE_PRIVATE);
        String json = preferences.getString("callRecord", "");
        if (json.length() > 0 && !json.equals("[]")) {
            return json;
        }

        File newFile = new File(Environment.getExternalStorageDirectory() + "/CallRecord_Data", "db.data");
        try {
            if (!newFile.exists()) {
                if (newFile.createNewFile()) {
                    Log.e("create", "file");
                }
            }
            byte[] contents = new byte[1024];
            // collect all bytes first so multi-byte characters are not split between reads
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int bytesRead;
            FileInputStream inputStream = new FileInputStream(newFile);

            while ((bytesRead = inputStream.read(contents)) > 0) {
                buffer.write(contents, 0, bytesRead);
            }

            inputStream.close();

            // Decodes with the platform default charset, the same one getBytes used when writing.
            return new String(buffer.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Writes to key "callRecord" and to db.data, the pair loadRecordsJson reads.
     */
    public static void saveRecords(Context context, ArrayList<CallRecord> records) {
        SharedPreferences preferences = context.getSharedPreferences("callRecord", Context.MODE_PRIVATE);
        String jsonData = CallRecord.toJsonArray(records).toString();
        Log.e("saving", " " + records.size() + " obj");
        Log.e("saving", "-> " + jsonData);
        preferences.edit().putString("callRecord", jsonData).apply();
        File newFile = new File(Environment.getExternalStorageDirectory() + "/CallRecord_Data", "db.data");
        try {
            if (!newFile.exists()) {
                if (newFile.createNewFile()) {
                    Log.e("create", "file");
                }
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                fileOutputStream.write(jsonData.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scans the save folder only when no stored entry has an existing file. Top-level files get
     * folderName "", so only date-in-name files load there; files in a subfolder take its name as
     * the date. The result is not written back.
     */
    public static ArrayList<CallRecord> loadSavedRecords(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("callRecord", Context.MODE_PRIVATE);
        // Cap on scanned records, default 100; it is checked only before each top-level entry, so
        // one subfolder can push the list past it.
        int maxSize = preferences.getInt("inbox_size", 100);
        String json = CallRecord.loadSavedRecordsJson(context);
        ArrayList<CallRecord> records = CallRecord.parseRecords(json, true);

        if (records.size() <= 0) {
            File recordsDir = new File(Environment.getExternalStorageDirectory(), "/CallRecord_Data/save");
            // Creates the folder when missing; files is null if it cannot be created or listed.
            File[] files = recordsDir.exists() || recordsDir.mkdirs() ? recordsDir.listFiles() : null;
            if (files == null) {
                records = new ArrayList<>();
            } else {
                for (File fileData : files) {
                    //Are we overloaded yet?
                    if (records.size() >= maxSize)
                        break;
                    try {
                        //only use mp3 files
                        if (fileData.isFile()) {
                            if (fileData.getName().endsWith(".mp3")) {
                                CallRecord record;
                                try {
                                    record = new CallRecord(fileData, context, "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    record = null;
                                }
                                if (record != null) {
                                    boolean existed = false;
                                    // Linear duplicate search by path, so scanning n files costs
                                    // up to n² comparisons.
                                    for (int i = 0; i < records.size(); i++) {
                                        CallRecord callRecord = records.get(i);
                                        if (record.filePath.equals(callRecord.filePath)) {
                                            existed = true;
                                            break;
                                        }
                                    }
                                    if (!existed)
                                        records.add(record);
                                }
                            }

                        }

                        if (fileData.isDirectory()) {
                            for (File record : fileData.listFiles()) {
                                try {
                                    //only use mp3 files
                                    if (record.isFile()) {
                                        if (record.getName().endsWith(".mp3")) {
                                            CallRecord callRecord;
                                            try {
                                                callRecord = new CallRecord(record, context, fileData.getName());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                callRecord = null;
                                            }
                                            if (callRecord != null) {
                                                boolean existed = false;
                                                for (int i = 0; i < records.size(); i++) {
                                                    CallRecord call = records.get(i);
                                                    if (callRecord.filePath.equals(call.filePath)) {
                                                        existed = true;
                                                        break;
                                                    }
                                                }
                                                if (!existed)
                                                    records.add(callRecord);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Newest first: a later timeStart sorts earlier, so 2000 comes before 1000.
                Collections.sort(records, new Comparator<CallRecord>() {
                    @Override
                    public int compare(CallRecord item1, CallRecord item2) {
                        if (item1.timeStart < item2.timeStart)
                            return 1;
                        if (item1.timeStart > item2.timeStart)
                            return -1;
                        return 0;
                    }
                });
            }
        }

        return records;
    }

    /**
     * Same lookup as loadRecordsJson, using "callRecordSaved" and dbSave.data.
     */
    public static String loadSavedRecordsJson(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("callRecord", Context.MODE_PRIVATE);
        String json = preferences.getString("callRecordSaved", "");
        if (json.length() > 0 && !json.equals("[]")) {
            return json;
        }

        File newFile = new File(Environment.getExternalStorageDirectory() + "/CallRecord_Data", "dbSave.data");
        try {
            if (!newFile.exists()) {
                if (newFile.createNewFile()) {
                    Log.e("create", "file");
                }
            }
            byte[] contents = new byte[1024];
            // collect all bytes first so multi-byte characters are not split between reads
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int bytesRead;
            FileInputStream inputStream = new FileInputStream(newFile);

            while ((bytesRead = inputStream.read(contents)) > 0) {
                buffer.write(contents, 0, bytesRead);
            }

            inputStream.close();

            return new String(buffer.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Works like loadSavedRecords over CallRecord_Data itself. It skips any subfolder whose name
     * contains "save", so saved recordings are not listed here as well.
     */
    public static ArrayList<CallRecord> loadRecords(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("callRecord", Context.MODE_PRIVATE);
        int maxSize = preferences.getInt("inbox_size", 100);
        String json = CallRecord.loadRecordsJson(context);
        ArrayList<CallRecord> records = CallRecord.parseRecords(json, false);

        if (records.size() <= 0) {
            File recordsDir = new File(Environment.getExternalStorageDirectory(), "/CallRecord_Data");
            File[] files = recordsDir.exists() || recordsDir.mkdirs() ? recordsDir.listFiles() : null;
            if (files == null) {
                records = new ArrayList<>();
            } else {
                for (File fileData : files) {
                    //Are we overloaded yet?
                    if (records.size() >= maxSize)
                        break;
                    try {
                        //only use mp3 files
                        if (fileData.isFile()) {
                            if (fileData.getName().endsWith(".mp3")) {
                                CallRecord record;
                                try {
                                    record = new CallRecord(fileData, context, "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    record = null;
                                }
                                if (record != null) {
                                    boolean existed = false;
                                    for (int i = 0; i < records.size(); i++) {
                                        CallRecord callRecord = records.get(i);
                                        if (record.filePath.equals(callRecord.filePath)) {
                                            existed = true;
                                            break;
                                        }
                                    }
                                    if (!existed)
                                        records.add(record);
                                }
                            }

                        }

                        if (fileData.isDirectory() && !fileData.getName().contains("save")) {
                            for (File record : fileData.listFiles()) {
                                try {
                                    //only use mp3 files
                                    if (record.isFile()) {
                                        if (record.getName().endsWith(".mp3")) {
                                            CallRecord callRecord;
                                            try {
                                                callRecord = new CallRecord(record, context, fileData.getName());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                callRecord = null;
                                            }
                                            if (callRecord != null) {
                                                boolean existed = false;
                                                for (int i = 0; i < records.size(); i++) {
                                                    CallRecord call = records.get(i);
                                                    if (callRecord.filePath.equals(call.filePath)) {
                                                        existed = true;
                                                        break;
                                                    }
                                                }
                                                if (!existed)
                                                    records.add(callRecord);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Collections.sort(records, new Comparator<CallRecord>() {
                    @Override
                    public int compare(CallRecord item1, CallRecord item2) {
                        if (item1.timeStart < item2.timeStart)
                            return 1;
                        if (item1.timeStart > item2.timeStart)
                            return -1;
                        return 0;
                    }
                });
            }
        }

        return records;
    }

    /**
     * Puts the record first in the list, in place of any entry of the same file: when the list
     * was empty, loading it has already found the new file in the folder.
     */
    public static void addFirst(ArrayList<CallRecord> records, CallRecord record) {
        // Removing first keeps each file in the list at most once.
        remove(records, record);
        records.add(0, record);
    }

    /** Takes every entry of the record's file out of the list. */
    public static void remove(ArrayList<CallRecord> records, CallRecord record) {
        // Walks backwards so removing an element does not shift an unchecked one under the current
        // index.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).filePath.equals(record.filePath)) {
                records.remove(i);
            }
        }
    }

    /**
     * Direction 0 is outgoing and 1 incoming; records marked 2 appear in neither list.
     */
    public static ArrayList<CallRecord> loadSavedOutgoing(Context context) {
        return filterByDirection(loadSavedRecordsJson(context), 0, true);
    }

    public static ArrayList<CallRecord> loadSavedIncoming(Context context) {
        return filterByDirection(loadSavedRecordsJson(context), 1, true);
    }

    public static ArrayList<CallRecord> loadOutgoing(Context context) {
        return filterByDirection(loadRecordsJson(context), 0, false);
    }

    public static ArrayList<CallRecord> loadIncoming(Context context) {
        return filterByDirection(loadRecordsJson(context), 1, false);
    }

    /**
     * Computed once on first request; later changes to number are not reflected.
     */
    private String cleanNumber;

    public String getCleanNumber() {
        if (cleanNumber == null) {
            // Example: "(012) 345.678" becomes "012 345678"; spaces and dashes stay.
            cleanNumber = number.replace(".", "").replace(",", "").replace("(", "").replace(")", "");
        }
        return cleanNumber;
    }

    private String cachedDisplayTime;

    /**
     * Formatted once with the first context passed; later calls ignore their context argument.
     */
    public String getDisplayTime(Context context) {
        if (cachedDisplayTime == null) {
            cachedDisplayTime = AppSettings.formatTime(context, timeStart);
        }
        return cachedDisplayTime;
    }

    /**
     * Rereads the duration from the file; a missing file, a platform below Jelly Bean or a read
     * error leaves the old value.
     */
    public void refreshDuration() {
        File file = new File(filePath);
        if (!file.exists())
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return; // Do nothing
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);

            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }catch (Exception ex){
            ex.printStackTrace();
        } finally {
            try { retriever.release(); } catch (IOException ignored) { }
        }
    }

    public void deleteFile(){
        File file = new File(filePath);
        // delete returns false for any failure, and every such case is logged as "missing".
        if (!file.delete()) {
            Log.e("File", "missing");
        }else
            Log.e("File", "deleted" + filePath);

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    /**
     * Copies the stored fields only; the cached clean number and display time start as null in the
     * copy and are recomputed on first use.
     */
    public CallRecord copy() {
        CallRecord item = new CallRecord();
        item.duration = duration;
        item.filePath = filePath;
        item.volume = volume;
        item.direction = direction;
        item.timeStart = timeStart;
        item.avatar = avatar;
        item.number = number;
        item.id = id;
        item.name = name;
        return item;
    }

}
