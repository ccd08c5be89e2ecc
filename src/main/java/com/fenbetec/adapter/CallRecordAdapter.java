/*
 * Binds a list of CallRecord objects to call-log rows showing name, time, duration, a direction
 * icon and a date label that appears only on the first row of each calendar day. The constructor
 * works out one header flag per record, and getView reads that flag by position, so the flags
 * match the records list only as it stood at construction. Avatars load off the UI thread in
 * PhotoLoadTask. The running task is stored as the photo view's tag, so a recycled row can cancel
 * it before starting a load for its new record.
 */
package com.fenbetec.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetec.allcallrecord.AppSettings;
import com.fenbetec.allcallrecord.CircleImageView;
import com.fenbetec.allcallrecord.R;
import com.fenbetec.objects.CallRecord;

import java.util.ArrayList;
import java.util.Calendar;

public class CallRecordAdapter extends BaseAdapter {
    /**
     * Holder of the row being bound. getView reassigns it on every call, so it is meaningful only
     * inside the call that set it.
     */
    CallRecordViewHolder holder;
    /**
     * Record at the position getView is binding, taken from records at the start of each bind.
     */
    CallRecord current;
    ArrayList<CallRecord> records;
    /**
     * One flag per record, in the same order, true where the row starts a new day. Only the
     * constructor fills it.
     */
    ArrayList<Boolean> headerFlags = new ArrayList<>();

    public CallRecordAdapter(Activity activity, ArrayList<CallRecord> records) {
        this.activity = activity;
        this.records = records;
        // a row shows the date header when its day differs from the previous row's
        int prevDay=0;
        int prevMonth=0;
        int prevYear=0;
        // The first record always opens a header, and its date seeds the comparison. An empty list
        // leaves headerFlags empty, and the loop below then does not run.
        if (records.size() > 0) {
            Calendar ca =Calendar.getInstance();
            ca.setTimeInMillis(records.get(0).timeStart);
            prevDay = ca.get(Calendar.DAY_OF_MONTH);
            prevMonth=ca.get(Calendar.MONTH);
            prevYear=ca.get(Calendar.YEAR);
            headerFlags.add(true);
        }
        // Day, month and year are all compared, so the 3rd of two different months still gets a
        // header. Calendar.getInstance uses the default time zone, so days are local days.
        // Example: start times on the 3rd, the 3rd and the 4th of one month give true, false,
        // true.
        for (int i = 1; i < records.size(); i++) {
            Calendar ca =Calendar.getInstance();
           ca.setTimeInMillis(records.get(i).timeStart);
            int day=ca.get(Calendar.DAY_OF_MONTH);
            int month=ca.get(Calendar.MONTH);
            int year=ca.get(Calendar.YEAR);
            if (day==prevDay&& month==prevMonth && year==prevYear){
                headerFlags.add(false);
            }else {
                headerFlags.add(true);
                prevDay=day;
                prevMonth=month;
                prevYear=year;
            }
        }
    }

    private Activity activity;

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, boxed as an Integer, not the CallRecord at that position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout once and caches its child views in a holder stored as the
        // row's tag. A recycled row reuses that holder instead of searching the view tree again.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_call_record, parent, false);
            holder = new CallRecordViewHolder();
            holder.photo = (CircleImageView) convertView.findViewById(R.id.imgProfile);
            holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
            holder.timeView = (TextView) convertView.findViewById(R.id.txtTime);
            holder.durationView = (TextView) convertView.findViewById(R.id.duration);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
            holder.callTypeIcon = (ImageView) convertView.findViewById(R.id.ico_call);
            holder.dateView = (TextView) convertView.findViewById(R.id.txtDate);
            convertView.setTag(holder);
        } else {
            holder = (CallRecordViewHolder) convertView.getTag();
            // A recycled row may still have a photo task running for the record it showed before.
            // Cancelling it makes showBitmap skip that bitmap, so it cannot land on the new
            // record's row. A task that has already finished is left alone.
            if (holder.photo.getTag() != null) {
                PhotoLoadTask task = (PhotoLoadTask) holder.photo.getTag();
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                }
            }
        }
        current = records.get(position);
        holder.nameView.setText(current.name);
        holder.timeView.setText(AppSettings.formatTime(activity, current.timeStart));
        holder.dateView.setText(AppSettings.formatDate(activity,current.timeStart));
        // Shows the date label on the first row of each day and hides it elsewhere. With an empty
        // flag list, the label keeps whatever visibility the recycled row had.
        if (headerFlags!=null && headerFlags.size()>0 ){
            if (headerFlags.get(position)){
                holder.dateView.setVisibility(View.VISIBLE);
            }else {
                holder.dateView.setVisibility(View.GONE);
            }
        }
        // Direction 1 shows the received icon and 0 the outgoing icon. Any other value hides the
        // icon.
        if (current.direction == 1) {
            holder.callTypeIcon.setVisibility(View.VISIBLE);
            holder.callTypeIcon.setImageResource(R.drawable.ico_received_call);
            Log.e("e", "in pos" + position);
        } else if (current.direction == 0) {
            holder.callTypeIcon.setVisibility(View.VISIBLE);
            holder.callTypeIcon.setImageResource(R.drawable.ico_out_call);
            Log.e("e", "out pos" + position);
        } else {
            holder.callTypeIcon.setVisibility(View.GONE);
            Log.e("e", "not know pos" + position);
        }

        holder.durationView.setText(AppSettings.formatDuration(activity, current.duration));
        // The default picture is set before any load, so a recycled row does not keep the previous
        // record's avatar while the new one loads, or at all when this record has none.
        holder.photo.setImageResource(R.drawable.ic_profile_default);
        holder.checkBox.setVisibility(View.GONE);
        // Only a non-empty avatar string starts a load. The task becomes the view's tag so the
        // next reuse of this row can find and cancel it.
        if (current.avatar != null && current.avatar.length() > 0) {
            PhotoLoadTask task = new PhotoLoadTask(current.avatar, holder.photo);
            task.execute();
            holder.photo.setTag(task);
        }
        return convertView;
    }

    class CallRecordViewHolder {
        CircleImageView photo;
        TextView nameView;
        TextView timeView;
        CheckBox checkBox;
        TextView durationView;
        ImageView callTypeIcon;
        TextView dateView;
    }

    /**
     * Loads one avatar bitmap on a worker thread and hands it to the given view on the UI thread,
     * unless the task was cancelled first.
     */
    class PhotoLoadTask extends AsyncTask<Void, Void, Bitmap> {
        ImageView imageView;
        Uri uri;

        private PhotoLoadTask(String uri, ImageView imageView) {
            // The avatar string is parsed into a Uri once, on the thread that builds the task,
            // before execute is called.
            this.uri = Uri.parse(uri);
            this.imageView = imageView;
        }

        protected Bitmap loadBitmap(Void... params) {
            // A missing file gives a null bitmap instead of an exception.
            return AppSettings.loadBitmap(activity, uri);
        }

        protected void showBitmap(Bitmap bitmap) {
            // The isCancelled check stops a row that has since been rebound from receiving this
            // task's bitmap.
            if (!isCancelled()) {
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on the worker thread. The result goes to onPostExecute on the UI thread.
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }
    }
}
