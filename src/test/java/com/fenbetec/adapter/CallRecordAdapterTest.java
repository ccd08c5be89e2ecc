/*
 * Checks the rows that CallRecordAdapter builds for three records over two days, listed newest
 * first. It asserts the first row's name, time and duration, a visible date header in a
 * non-default typeface on each day's first record, and a hidden header on a later record of the
 * same day. It also checks that direction 2 hides the call icon.
 */
package com.fenbetec.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenbetec.allcallrecord.R;
import com.fenbetec.objects.CallRecord;
import com.fenbetec.objects.TextHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallRecordAdapterTest {
    static CallRecord record(String name, int day, int hour, int direction) {
        CallRecord record = new CallRecord();
        record.name = name;
        // GregorianCalendar months start at 0, so month 2 shows as "03" in the header below.
        record.timeStart = new GregorianCalendar(2026, 2, day, hour, 0).getTimeInMillis();
        record.direction = direction;
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s, hence "1:02:03".
        record.duration = 3723000;
        return record;
    }

    @Test
    public void rowsShowTheirRecordAndADayHeaderInTheHeaderFontOnEachDaysFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<CallRecord> records = new ArrayList<>();
        records.add(record("Anna", 2, 14, 1));
        records.add(record("Bob", 2, 9, 0));
        records.add(record("Carl", 1, 18, 2));
        CallRecordAdapter adapter = new CallRecordAdapter(activity, records);
        FrameLayout parent = new FrameLayout(activity);

        View anna = adapter.getView(0, null, parent);
        assertEquals("Anna", ((TextView) anna.findViewById(R.id.txtName)).getText().toString());
        assertEquals("14:00", ((TextView) anna.findViewById(R.id.txtTime)).getText().toString());
        assertEquals("1:02:03", ((TextView) anna.findViewById(R.id.duration)).getText().toString());
        TextHeader header = (TextHeader) anna.findViewById(R.id.txtDate);
        assertEquals("02/03/2026", header.getText().toString());
        assertEquals(View.VISIBLE, header.getVisibility());
        assertNotEquals(android.graphics.Typeface.DEFAULT, header.getTypeface());
        // Bob falls on Anna's day, so his row shows no header.
        assertEquals(View.GONE, adapter.getView(1, null, parent).findViewById(R.id.txtDate).getVisibility());
        View carl = adapter.getView(2, null, parent);
        assertEquals(View.VISIBLE, carl.findViewById(R.id.txtDate).getVisibility());
        // Carl's earlier day gets its own header, and his direction 2 hides the call icon.
        assertEquals(View.GONE, carl.findViewById(R.id.ico_call).getVisibility());
    }
}
