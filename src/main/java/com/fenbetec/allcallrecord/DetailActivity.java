/*
 * Shows one call record taken from the launching intent, and plays and saves it. onCreate parses
 * the JSON array in the "data" extra, takes the object at "pos", builds the record and fills the
 * text views from it. The buttons route through onClick to play, pause or save. The MediaPlayer is
 * created on the first Play, reused by later presses and released in onDestroy. Saving copies the
 * recording file, puts a copy of the record first in the saved list and raises
 * Main.refreshPending.
 */
package com.fenbetec.allcallrecord;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbetec.objects.CallRecord;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows one record of a list and plays its file. A record of the main list (save false) can be
 * saved: its file is copied under CallRecord_Data/save and the record joins the saved list.
 */
public class DetailActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_FROM_LIST = "from_list";

    CallRecord record;
    MediaPlayer player;
    Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.detail);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        AppSettings.setupToolbar(toolbar, this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The "save" extra is passed to the CallRecord constructor and also hides the Save button,
        // so a record that is already saved offers no Save.
        boolean saved = getIntent().getBooleanExtra("save", false);
        try {
            // A malformed array, or a "pos" past its end, throws JSONException. The activity then
            // finishes before any view is filled, and the return keeps the code below from using a
            // null record.
            JSONArray records = new JSONArray(getIntent().getStringExtra("data"));
            record = new CallRecord(records.getJSONObject(getIntent().getIntExtra("pos", 0)), saved);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.txtName)).setText(record.name);
        ((TextView) findViewById(R.id.txtPhoneNumber)).setText(record.number);
        ((TextView) findViewById(R.id.txtDate)).setText(AppSettings.formatDate(this, record.timeStart));
        ((TextView) findViewById(R.id.txtTime)).setText(AppSettings.formatTime(this, record.timeStart));
        ((TextView) findViewById(R.id.duration)).setText(AppSettings.formatDuration(this, record.duration));

        findViewById(R.id.btnPlay).setOnClickListener(this);
        findViewById(R.id.btnPause).setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(saved ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlay:
                play();
                break;
            case R.id.btnPause:
                // Pause only acts on a player that is playing. With no player yet, or one already
                // paused, the press does nothing.
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                break;
            case R.id.btnSave:
                save();
                break;
        }
    }

    void play() {
        try {
            // The player is built and prepared once. Later presses call start on the same player,
            // which resumes from where Pause left it.
            if (player == null) {
                player = new MediaPlayer();
                player.setDataSource(record.filePath);
                player.prepare();
                player.setVolume(record.volume, record.volume);
            }
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            // a player that did not prepare can't start; the next Play tries afresh
            player.release();
            player = null;
            Toast.makeText(this, R.string.cannot_play, Toast.LENGTH_SHORT).show();
        }
    }

    void save() {
        // record.filePath must begin with this folder, because the substring only drops the
        // folder's length. For example, ".../CallRecord_Data/d/Bob_093000_out.mp3" becomes
        // ".../CallRecord_Data/save/d/Bob_093000_out.mp3".
        String folder = Environment.getExternalStorageDirectory() + "/CallRecord_Data/";
        File copy = new File(folder + "save/" + record.filePath.substring(folder.length()));
        try {
            copy.getParentFile().mkdirs();
            // AppSettings.copy closes both streams. A failed copy returns before the saved list is
            // touched, so the Save button stays enabled for another try.
            AppSettings.copy(new File(record.filePath), new FileOutputStream(copy));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The saved entry is a copy that points at the new file, so the record this screen shows
        // keeps its original path.
        CallRecord savedRecord = record.copy();
        savedRecord.filePath = copy.getAbsolutePath();
        ArrayList<CallRecord> savedRecords = CallRecord.loadSavedRecords(this);
        CallRecord.addFirst(savedRecords, savedRecord);
        CallRecord.saveSavedRecords(this, savedRecords);
        Main.refreshPending = true;

        // Disabling Save keeps a second press from repeating the copy and adding the record again.
        saveButton.setEnabled(false);
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // release frees the player's native resources when the screen goes away.
            player.release();
        }
    }
}
