/*
 * Follows a recording from Main's first tab into DetailActivity and on to the Saved tab. A row tap
 * yields the intent Main started for a result, and that intent builds the detail screen. Its Save
 * button copies the file into the save folder that the Saved tab lists. Main is paused and resumed
 * before the Saved tab is checked, and search then filters that tab by part of a number.
 */
package com.fenbetec.allcallrecord;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetec.objects.CallRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppCase {
    /**
     * Clicks the row at a position of a tab's ListView and returns the intent Main started for a
     * result; the tab's view must already exist, so the tab has to have been shown.
     */
    static Intent tap(Main main, android.support.v4.app.Fragment tab, int position) {
        ListView list = (ListView) tab.getView().findViewById(R.id.lv);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedRecordingIsShownPlayedAndSavedToTheSavedTabWhereSearchFindsIt() throws Exception {
        CallRecord anna = recording("Anna", "555-0101", time(2, 14, 5), 1);
        recording("Bob", "555-0202", time(2, 9, 30), 0);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // The Saved tab is shown first so that its list can be confirmed empty before anything is
        // saved.
        main.mViewPager.setCurrentItem(3);
        idle();
        assertTrue(names(main.savedFragment).isEmpty());
        main.mViewPager.setCurrentItem(0);
        idle();

        // Position 1 is Anna, because position 0 of the first tab holds the help tip and her call
        // at 14:05 comes before Bob's at 9:30.
        Intent opened = tap(main, main.allFragment, 1);
        // Gives the shadow player a length of 65000 ms, which the screen shows as 01:05: 65
        // seconds is one minute and five seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(anna.filePath), new ShadowMediaPlayer.MediaInfo(65000, 0));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, opened).setup().get();
        assertEquals(Arrays.asList("Anna", "555-0101", "02/03/2026", "14:05", "01:05"), Arrays.asList(text(detail, R.id.txtName),
                text(detail, R.id.txtPhoneNumber), text(detail, R.id.txtDate), text(detail, R.id.txtTime), text(detail, R.id.duration)));
        detail.findViewById(R.id.btnPlay).performClick();
        assertTrue(detail.player.isPlaying());
        assertEquals(DataSource.toDataSource(anna.filePath), shadowOf(detail.player).getDataSource());
        detail.findViewById(R.id.btnPause).performClick();
        assertFalse(detail.player.isPlaying());

        detail.findViewById(R.id.btnSave).performClick();
        String folder = Environment.getExternalStorageDirectory() + "/CallRecord_Data/";
        // The copy keeps the path found below CallRecord_Data and is placed under its save folder.
        assertTrue(new File(folder + "save/" + anna.filePath.substring(folder.length())).exists());
        // Main is paused and resumed before the Saved tab is checked for the new copy.
        controller.pause().resume();
        main.mViewPager.setCurrentItem(3);
        idle();
        assertEquals(Collections.singletonList("Anna"), names(main.savedFragment));

        Intent openedSaved = tap(main, main.savedFragment, 0);
        // Rows opened from the Saved tab carry EXTRA_FROM_LIST, and the detail screen opened with
        // it hides Save.
        assertTrue(openedSaved.getBooleanExtra(DetailActivity.EXTRA_FROM_LIST, false));
        DetailActivity saved = Robolectric.buildActivity(DetailActivity.class, openedSaved).setup().get();
        assertEquals(View.GONE, saved.findViewById(R.id.btnSave).getVisibility());

        main.searchItem.expandActionView();
        main.searchView.setQuery("0101", false);
        // Part of Anna's number finds her saved copy; Bob was never saved, so his number leaves
        // the tab empty.
        assertEquals(Collections.singletonList("Anna"), names(main.savedFragment));
        main.searchView.setQuery("0202", false);
        assertTrue(names(main.savedFragment).isEmpty());
    }
}
