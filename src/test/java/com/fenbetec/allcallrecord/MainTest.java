/*
 * Exercises Main's tabs on Robolectric with recordings seeded through the AppCase base class. Rows
 * are read by asking each tab's adapter for views, long presses go straight to the list's
 * listener, and menu items are clicked on the shadow activity before a confirm. While the help tip
 * is open, the first tab puts it at position 0, so recordings start at position 1 there; the
 * received and saved tabs list recordings from 0. Deletes are checked against files on disk, the
 * stored record lists and the other tabs.
 */
package com.fenbetec.allcallrecord;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetec.objects.CallRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppCase {
    /**
     * Set by openWithThreeRecordings so that tests can reach each recording's file path and copy
     * it afterwards.
     */
    CallRecord zoe, bob, carl;

    /**
     * Zoë and Bob fall on day 2 and Carl on day 1, and direction 1 marks a received call, so the
     * first tab lists Zoë, Bob, Carl.
     */
    Main openWithThreeRecordings() throws Exception {
        zoe = recording("Zoë", "555-0101", time(2, 14, 5), 1);
        bob = recording("Bob", "555-0202", time(2, 9, 30), 0);
        carl = recording("Carl", "555-0303", time(1, 18, 0), 1);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Builds a fresh row view for a position with no view to reuse.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns null for a view that isn't VISIBLE, so a hidden day header can be asserted as null.
     */
    static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void rowsShowDayHeadersDirectionTimeDurationAndTheContactsPhoto() throws Exception {
        File photo = new File(app.getCacheDir(), "zoe.png");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        Main main = openWithThreeRecordings();
        // The avatar is changed after Main has loaded, so the edited record is written back to the
        // store and refreshList rebinds the rows.
        zoe.avatar = android.net.Uri.fromFile(photo).toString();
        java.util.ArrayList<CallRecord> records = CallRecord.loadRecords(app);
        records.set(0, zoe);
        CallRecord.saveRecords(app, records);
        main.allFragment.refreshList();

        ListView list = (ListView) main.allFragment.getView().findViewById(R.id.lv);
        // Row 0 is the first help tip, not a recording.
        assertEquals(main.getResources().getStringArray(R.array.help)[0], text(row(list, 0), R.id.text1));
        View first = row(list, 1);
        assertEquals(Arrays.asList("Zoë", "02/03/2026", "14:05", "01:05"), Arrays.asList(text(first, R.id.txtName),
                text(first, R.id.txtDate), text(first, R.id.txtTime), text(first, R.id.duration)));
        // Zoë's call has direction 1 and shows the received icon; Bob's has direction 0 and shows
        // the outgoing icon.
        assertEquals(R.drawable.ico_received_call, shadowOf(((ImageView) first.findViewById(R.id.ico_call)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ico_out_call, shadowOf(((ImageView) row(list, 2).findViewById(R.id.ico_call)).getDrawable()).getCreatedFromResId());
        // Bob's call is on the same day as Zoë's, so his date view is hidden and the row starts no
        // new day header; Carl's call is on the day before and shows its date.
        assertEquals(null, text(row(list, 2), R.id.txtDate));
        assertEquals("01/03/2026", text(row(list, 3), R.id.txtDate));
        ImageView profile = (ImageView) first.findViewById(R.id.imgProfile);
        // The photo is set on the row later than the row is bound, so the test waits until the
        // drawable becomes a BitmapDrawable.
        waitFor(() -> profile.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theDrawerFiltersTheFirstTabAndTheHelpTipMovesOnOrOpensSettings() throws Exception {
        Main main = openWithThreeRecordings();
        // The drawer's received button keeps only direction 1 calls, the outgoing button only
        // Bob's, and All brings back all three.
        main.findViewById(R.id.btnReceived).performClick();
        assertEquals(Arrays.asList("Zoë", "Carl"), names(main.allFragment));
        main.findViewById(R.id.btnOutgoing).performClick();
        assertEquals(Collections.singletonList("Bob"), names(main.allFragment));
        main.findViewById(R.id.btnAll).performClick();
        assertEquals(Arrays.asList("Zoë", "Bob", "Carl"), names(main.allFragment));

        ListView list = (ListView) main.allFragment.getView().findViewById(R.id.lv);
        // The help row's own button opens Setting.
        row(list, 0).findViewById(R.id.help).performClick();
        assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String[] tips = main.getResources().getStringArray(R.array.help);
        View help = row(list, 0);
        help.findViewById(R.id.close).performClick();
        // Passing the old row as the view to reuse checks that it is rebound with the second tip.
        assertEquals(tips[1], text(list.getAdapter().getView(0, help, list), R.id.text1));
        help.findViewById(R.id.close).performClick();
        // A second close removes the tip row, leaving only the three recordings.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void searchFindsByNameWithoutAccentsByNumberAndByTime() throws Exception {
        Main main = openWithThreeRecordings();
        main.searchItem.expandActionView();
        // The lower-case query with no accent still finds Zoë.
        main.searchView.setQuery("zoe", false);
        assertEquals(Collections.singletonList("Zoë"), names(main.allFragment));
        assertEquals(View.VISIBLE, main.allFragment.searchResultText.getVisibility());
        main.searchView.setQuery("0202", false);
        assertEquals(Collections.singletonList("Bob"), names(main.allFragment));
        // Position 1 of the filtered list leads to Bob, so a tap opens the record on screen, not
        // the one at that place in the full list.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, DetailTest.tap(main, main.allFragment, 1)).setup().get();
        assertEquals("Bob", DetailTest.text(detail, R.id.txtName));
        // A time of day matches Carl's call at 18:00.
        main.searchView.setQuery("18:00", false);
        assertEquals(Collections.singletonList("Carl"), names(main.allFragment));
        main.searchView.setQuery("", false);
        assertEquals(3, names(main.allFragment).size());
    }

    @Test
    public void aLongPressSelectsAndDeleteRemovesTheChosenRecordingsAfterAConfirm() throws Exception {
        Main main = openWithThreeRecordings();
        ListView list = (ListView) main.allFragment.getView().findViewById(R.id.lv);
        // Position 2 is Bob; the long press starts selection, which swaps the search item for the
        // select-all item.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        assertTrue(main.allItem.isVisible());
        assertFalse(main.searchItem.isVisible());

        shadowOf(main).clickMenuItem(R.id.del);
        confirm();
        assertEquals(Arrays.asList("Zoë", "Carl"), names(main.allFragment));
        assertFalse(new File(bob.filePath).exists());
        assertFalse(main.allItem.isVisible());
        // The received tab is only marked stale, not rebuilt, so it reloads when turned to.
        assertTrue(main.receivedFragment.needsRefresh);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // Select all followed by delete empties both the list and the stored records.
        shadowOf(main).clickMenuItem(R.id.all);
        shadowOf(main).clickMenuItem(R.id.del);
        confirm();
        assertTrue(names(main.allFragment).isEmpty());
        assertTrue(CallRecord.loadRecords(app).isEmpty());
    }

    @Test
    public void aDeleteInOneTabKeepsTheOtherRecordingsAndATabReloadsWhenTurnedTo() throws Exception {
        recording("Dan", "555-0404", time(3, 8, 0), 1);
        Main main = openWithThreeRecordings();
        ListView all = (ListView) main.allFragment.getView().findViewById(R.id.lv);
        // Dan's call on day 3 sorts first, so position 2 is Zoë here.
        all.getOnItemLongClickListener().onItemLongClick(all, null, 2, 0);
        shadowOf(main).clickMenuItem(R.id.del);
        confirm();
        main.mViewPager.setCurrentItem(1);
        idle();
        assertEquals(Arrays.asList("Dan", "Carl"), names(main.receivedFragment));

        ListView received = (ListView) main.receivedFragment.getView().findViewById(R.id.lv);
        // The received tab has no help row, so position 1 is Carl.
        received.getOnItemLongClickListener().onItemLongClick(received, null, 1, 0);
        shadowOf(main).clickMenuItem(R.id.del);
        confirm();
        assertEquals(Collections.singletonList("Dan"), names(main.receivedFragment));
        main.mViewPager.setCurrentItem(2);
        idle();
        assertEquals(Collections.singletonList("Bob"), names(main.outgoingFragment));
        main.mViewPager.setCurrentItem(0);
        idle();
        // The first tab, turned to again, has lost both Zoë and Carl.
        assertEquals(Arrays.asList("Dan", "Bob"), names(main.allFragment));
    }

    @Test
    public void underASearchALongPressAndDeleteRemoveTheRecordingShownInAllAndInSaved() throws Exception {
        Main main = openWithThreeRecordings();
        main.searchItem.expandActionView();
        main.searchView.setQuery("carl", false);
        ListView all = (ListView) main.allFragment.getView().findViewById(R.id.lv);
        // Under the carl filter, position 1 is Carl, since row 0 is still the help tip.
        all.getOnItemLongClickListener().onItemLongClick(all, null, 1, 0);
        // the long press closes the search field, and the tabs beside bind their whole lists again
        waitFor(() -> names(main.receivedFragment).size() == 2);
        // During selection the delete item is shown.
        assertTrue(main.deleteItem.isVisible());
        shadowOf(main).clickMenuItem(R.id.del);
        confirm();
        assertFalse(new File(carl.filePath).exists());
        assertEquals(Arrays.asList("Zoë", "Bob"), names(main.allFragment));

        ArrayList<CallRecord> saved = openSaved(main, zoe, bob);
        main.searchItem.expandActionView();
        main.searchView.setQuery("bob", false);
        ListView savedList = (ListView) main.savedFragment.getView().findViewById(R.id.lv);
        // The saved tab has no help row, so position 0 under the bob filter is Bob's copy, the
        // second in the saved list.
        savedList.getOnItemLongClickListener().onItemLongClick(savedList, null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.del);
        confirm();
        assertFalse(new File(saved.get(1).filePath).exists());
        assertEquals(Collections.singletonList("Zoë"), names(main.savedFragment));
    }

    @Test
    public void aTurnedMainSearchesSelectsAndFiltersTheTabsOnScreen() throws Exception {
        recording("Zoë", "555-0101", time(2, 14, 5), 1);
        recording("Bob", "555-0202", time(2, 9, 30), 0);
        // recreate stands for a turned screen; the new Main's tabs still have to answer search and
        // the filter buttons.
        Main main = Robolectric.buildActivity(Main.class).setup().recreate().get();
        main.searchItem.expandActionView();
        main.searchView.setQuery("bob", false);
        assertEquals(Collections.singletonList("Bob"), names(main.allFragment));
        main.searchView.setQuery("", false);
        main.receivedButton.performClick();
        assertEquals(Collections.singletonList("Zoë"), names(main.allFragment));
    }

    /** Saves copies of the recordings, as the detail screen does, and turns to the Saved tab. */
    ArrayList<CallRecord> openSaved(Main main, CallRecord... records) throws Exception {
        ArrayList<CallRecord> saved = new ArrayList<>();
        for (CallRecord record : records) {
            CallRecord copy = record.copy();
            // Each copy's path moves from CallRecord_Data into its save folder, matching where the
            // detail screen's Save puts it.
            copy.filePath = record.filePath.replace("CallRecord_Data/", "CallRecord_Data/save/");
            new File(copy.filePath).getParentFile().mkdirs();
            // One byte is enough for the file to exist.
            Files.write(Paths.get(copy.filePath), new byte[]{1});
            saved.add(copy);
        }
        CallRecord.saveSavedRecords(app, saved);
        // The Saved tab reloads the stored list before the pager turns to it.
        main.savedFragment.loadRecords();
        main.mViewPager.setCurrentItem(3);
        idle();
        return saved;
    }

    @Test
    public void aRowViewReusedWhileSelectingKeepsEachCheckAndSavedShowsWhatADeleteLeaves() throws Exception {
        Main main = openWithThreeRecordings();
        ListView all = (ListView) main.allFragment.getView().findViewById(R.id.lv);
        // Position 1 is Zoë, the only row checked; after the reuse below, only she is deleted.
        all.getOnItemLongClickListener().onItemLongClick(all, null, 1, 0);
        // Zoë's checked row view is scrolled away and shows Bob's unchecked row
        all.getAdapter().getView(2, row(all, 1), all);
        shadowOf(main).clickMenuItem(R.id.del);
        confirm();
        assertEquals(Arrays.asList("Bob", "Carl"), names(main.allFragment));

        openSaved(main, zoe, bob, carl);
        ListView saved = (ListView) main.savedFragment.getView().findViewById(R.id.lv);
        saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
        // Zoë's copy is checked at position 0, and its row view is rebound for Bob's copy.
        saved.getAdapter().getView(1, row(saved, 0), saved);
        shadowOf(main).clickMenuItem(R.id.del);
        confirm();
        assertEquals(Arrays.asList("Bob", "Carl"), names(main.savedFragment));
        // Carl's call is on the day before Bob's, so his row keeps its day header
        assertEquals("01/03/2026", text(row(saved, 1), R.id.txtDate));

        // a submitted search stays on the list while a row is opened, chosen and deleted
        main.searchItem.expandActionView();
        // Submitting the query with true keeps the filter in place while the row is opened and
        // deleted.
        main.searchView.setQuery("carl", true);
        // Position 0 under the filter is Carl's copy.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, DetailTest.tap(main, main.savedFragment, 0)).setup().get();
        assertEquals("Carl", DetailTest.text(detail, R.id.txtName));
        saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.del);
        confirm();
        assertTrue(names(main.savedFragment).isEmpty());
    }

    @Test
    public void aListRebuiltFromTheFolderIsSearched() throws Exception {
        // no list is kept, so the record is read back from its file's name
        File file = new File(Environment.getExternalStorageDirectory(),
                "CallRecord_Data/" + TService.buildEncodedRecordPath("Anna", time(2, 14, 5), 1) + ".mp3");
        // The file's name alone carries Anna's name, time and direction, and its duration is set
        // to 5000 ms in the shadow metadata.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(Collections.singletonList("Anna"), names(main.allFragment));
        main.searchItem.expandActionView();
        main.searchView.setQuery("0101", false);
        // No number was given when the file name was built, so the rebuilt record has none and
        // 0101 matches nothing.
        assertTrue(names(main.allFragment).isEmpty());
    }

    @Test
    public void drawerActionsOpenTheStoreShareSettingsAndCloud() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btnPro).performClick();
        // Pro and Rate open store pages; Pro uses the pro package and Rate uses this app's
        // package.
        assertEquals("market://details?id=" + AppSettings.PRO_PACKAGE_NAME, shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        // Share starts a chooser whose wrapped intent carries text ending with this app's package
        // name.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(main.getPackageName()));
        main.findViewById(R.id.btnSetting).performClick();
        // Settings opens for a result, and Cloud opens as a plain activity.
        assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        main.findViewById(R.id.btnCloud).performClick();
        assertEquals(Cloud.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerThenSearchThenSelectionThenAsksToExit() throws Exception {
        Main main = openWithThreeRecordings();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.drawerLayout.openDrawer(Gravity.START, false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Sixty frames of 16 ms each give the drawer about 960 ms to slide shut.
        for (int frame = 0; frame < 60; frame++) {
            // the drawer slides shut as frames are drawn
            main.drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));

        main.searchItem.expandActionView();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.searchItem.isActionViewExpanded());

        ListView list = (ListView) main.allFragment.getView().findViewById(R.id.lv);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // With selection open, back ends selection mode and hides select-all.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.allItem.isVisible());
        assertFalse(main.allFragment.selectionMode);

        // With nothing left open, back asks to exit.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_app), shadowOf(exit).getTitle().toString());
        // Confirming the exit dialog opens this app's store page.
        confirm();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        // The negative button finishes Main.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void adsNeverFillSoEachScreenShowsTheAdMobBanner() {
        // Main, Setting and Cloud are each started in turn.
        for (Class<? extends android.app.Activity> screen : Arrays.asList(Main.class, Setting.class, Cloud.class)) {
            android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
            idle();
            android.view.ViewGroup layoutAd = (android.view.ViewGroup) activity.findViewById(R.id.layoutAd);
            // The ad area holds exactly one child, the banner, which must be visible.
            assertEquals(1, layoutAd.getChildCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());
        }
    }
}
