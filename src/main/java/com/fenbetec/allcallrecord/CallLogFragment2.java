/*
 * Shows saved call recordings in a list with a date header wherever the day changes, plus search
 * and multi-select deletion. loadRecords picks the record set by sortMode and builds selections as
 * a list of flags parallel to records. It then installs a fresh CallLogAdapter, whose Filter fills
 * the adapter's filtered rows and dateFlags off the main thread. search, toggleSelectAll,
 * exitSelectionMode and deleteSelected all work on records or selections and then redraw or
 * refilter through that adapter, so they need loadRecords to have run first, which onCreateView
 * does. Tapping a row opens DetailActivity with the visible rows, and a long press enters
 * selection mode.
 */
package com.fenbetec.allcallrecord;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetec.objects.CallRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class CallLogFragment2 extends Fragment {

    View rootView;
    ListView listView;
    CallLogAdapter adapter;
    TextView emptyView;
    /**
     * Replaced on each loadRecords call. With an empty search, the adapter's filtered is this same
     * list object, not a copy.
     */
    ArrayList<CallRecord> records;
    /**
     * One flag per entry of records, at the same index, so it must keep the same length as records
     * through every removal.
     */
    ArrayList<Boolean> selections;
    TextView searchResultText;

    /**
     * Read only by loadRecords, so a new value shows only after the next loadRecords call.
     */
    public int sortMode = 0; //0: All, 1: Out, 2: In

    public void loadRecords() {
        if(getActivity() != null){
            // Cleared before reloading, so onResume does not reload again until something sets
            // needsRefresh to true.
            needsRefresh = false;
            if (sortMode == 0) {
                records = CallRecord.loadSavedRecords(getActivity());
            } else if (sortMode == 1) {
                records = CallRecord.loadSavedOutgoing(getActivity());
            } else {
                records = CallRecord.loadSavedIncoming(getActivity());
            }
            // Visibility is set directly here as well as through setEmptyView in onCreateView, so
            // the state is right before the adapter publishes its first rows.
            if (records.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

            // Every reload starts with all flags false, so any earlier selection is dropped.
            selections = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                selections.add(false);
            }

            // The new adapter starts an empty-text filter in its constructor, and its rows appear
            // only once that filter publishes.
            adapter = new CallLogAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (selectionMode) {
                        // position indexes the filtered rows, so the tapped record is looked up in
                        // records to find its selection slot. A tap only sets the flag, and
                        // unchecking goes through the checkbox.
                        selections.set(records.indexOf(adapter.filtered.get(position)), true);
                        adapter.notifyDataSetChanged();
                    } else {
                        Intent intent = new Intent(getActivity(), DetailActivity.class);
                        intent.putExtra("pos", position);
                        intent.putExtra("save", true);
                        // The detail screen gets the rows shown as JSON plus the tapped position,
                        // which indexes them whether or not a search filters them.
                        intent.putExtra("data", (CallRecord.toJsonArray(adapter.filtered)).toString());
                        intent.putExtra(DetailActivity.EXTRA_FROM_LIST, true);
                        startActivityForResult(intent, 1);
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Turns on selection mode and checks the pressed row. Returning true consumes
                    // the event, so no item click follows the long press.
                    selectionMode = true;
                    selections.set(records.indexOf(adapter.filtered.get(position)), true);
                    adapter.notifyDataSetChanged();

                    ((Main) getActivity()).updateMenuVisibility(true);
                    return true;
                }
            });
        }
    }

    public void search(String text) {
        // Kept so that deleteSelected can apply the same search again to the shortened list.
        adapter.searchText = text;
        // Filtering runs asynchronously, so the rows change only when publishResults runs, after
        // this method returns.
        adapter.getFilter().filter(text);
        if (text != null && text.length() > 0) {
            searchResultText.setVisibility(View.VISIBLE);
            // Example: text "ann" shows the search_result_for string followed by ` "ann": `.
            searchResultText.setText(String.format("%s %s: ", getString(R.string.search_result_for), "\"" + text + "\""));
        } else {
            // INVISIBLE rather than GONE keeps the label's space in the layout.
            searchResultText.setVisibility(View.INVISIBLE);
        }

    }


    public void exitSelectionMode() {
        // selections is not cleared, so flags set earlier are still set when selection mode is
        // entered again.
        selectionMode = false;
        adapter.notifyDataSetChanged();
    }

    public void toggleSelectAll() {
        // If any flag is false, all become true; otherwise all become false. Example: [true,
        // false, true] becomes all true, [true, true] becomes all false, and an empty list changes
        // nothing.
        boolean hasUnselected = false;
        Iterator<Boolean> iterator = selections.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next()) {
                hasUnselected = true;
                break;
            }
        }
        for (int i = 0; i < selections.size(); i++) {
            selections.set(i, hasUnselected);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the checked records and their files, then saves the shortened list, leaves
     * selection mode and shows the rows again under the current search.
     */
    public void deleteSelected() {
        for (int i = 0; i < records.size(); i++) {
            // After a removal the next record shifts into index i, and i-- makes the loop check
            // that same index again. Example: with flags [true, true, false], index 0 is removed
            // twice and the loop then stops on the false flag.
            if (selections.get(i)) {
                CallRecord r = records.get(i);
                File f = new File(r.filePath);
                // A file that cannot be deleted is only logged, and its record is still removed
                // from the list.
                if (!f.delete())
                    Log.e("File", "missing");
                records.remove(r);
                selections.remove(i);
                i--;
            }
        }
        // Saved before refiltering, so the stored list matches what is shown next.
        CallRecord.saveSavedRecords(getContext(), records);
        exitSelectionMode();
        // Reapplies the current search to the shortened list, so filtered and dateFlags are
        // rebuilt to match.
        adapter.getFilter().filter(adapter.searchText);
    }

    /**
     * Read by the item click listener and by getView, which shows each row's checkbox only while
     * it is true.
     */
    boolean selectionMode = false;
    /**
     * Public and only cleared by loadRecords; onResume reloads when it is true.
     */
    public boolean needsRefresh = false;


    /**
     * Rows come from filtered, while selections is indexed as records, at the index of each row's
     * record.
     */
    class CallLogAdapter extends BaseAdapter implements Filterable {

        /**
         * Starts empty, so getCount returns 0 until the first filter publishes its rows.
         */
        ArrayList<CallRecord> filtered = new ArrayList<>();
        String searchText = "";
        /**
         * Parallel to filtered: true where a row shows its date header.
         */
        ArrayList<Boolean> dateFlags;

        CallLogAdapter() {
            // Shows all records once the asynchronous filter with empty text publishes.
            getFilter().filter("");
        }

        @Override
        public Filter getFilter() {
            // Each call returns a new Filter with its own dateFlags, so filters from separate
            // calls never write into one shared flag list.
            return new Filter() {
                // Filled off the main thread, and handed to the adapter in publishResults
                ArrayList<Boolean> dateFlags;

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults r = new FilterResults();
                    ArrayList<CallRecord> result = new ArrayList<>();
                    dateFlags = new ArrayList<>();
                    int firstDay = 0;
                    int curDay = 0;
                    int firstMonth = 0;
                    int curMonth = 0;
                    int firstYear = 0;
                    int curYear = 0;
                    // A null records list is replaced by an empty one, so filtering still yields
                    // zero rows instead of failing.
                    if(records == null){
                        records = new ArrayList<>();
                    }
                    if (constraint == null || constraint.length() == 0) {
                        r.count = records.size();
                        r.values = records;
                        if (r.count > 0) {
                            Calendar c = Calendar.getInstance();
                            // The first row always gets a header, and each later row is compared
                            // with the day of the last row that started a header. Example: rows at
                            // 09:00 and 18:00 on one day, then one on the next day, give true,
                            // false, true.
                            c.setTimeInMillis(records.get(0).timeStart);
                            firstDay = c.get(Calendar.DAY_OF_MONTH);
                            firstMonth = c.get(Calendar.MONTH);
                            firstYear = c.get(Calendar.YEAR);
                            dateFlags.add(true);
                        }

                        // a date header is shown only where the day changes
                        for (int i = 1; i < r.count; i++) {
                            Calendar c = Calendar.getInstance();
                            c.setTimeInMillis(records.get(i).timeStart);
                            curDay = c.get(Calendar.DAY_OF_MONTH);
                            curMonth = c.get(Calendar.MONTH);
                            curYear = c.get(Calendar.YEAR);

                            if (curDay == firstDay && curMonth == firstMonth && curYear == firstYear) {
                                dateFlags.add(false);
                            } else {
                                dateFlags.add(true);
                                firstDay = curDay;
                                firstMonth = curMonth;
                                firstYear = curYear;
                            }
                        }
                    } else {
                        // The key and the name are both normalized and lowercased, while the
                        // display time and the clean number are matched as they are. The else-if
                        // chain adds a record only once, even when several fields match.
                        String key = AppSettings.normalize(constraint.toString()).toLowerCase();
                        for (int i = 0; i < records.size(); i++) {
                            if (AppSettings.normalize(records.get(i).name).toLowerCase().contains(key)) {
                                result.add(records.get(i));
                            } else if (records.get(i).getDisplayTime(getActivity()).contains(key)) {
                                result.add(records.get(i));
                            } else if (records.get(i).getCleanNumber().contains(key)) {
                                result.add(records.get(i));
                            }
                        }
                        r.count = result.size();
                        r.values = result;

                        // The same header rule is applied to the matched rows, so headers follow
                        // the filtered order and not the full list.
                        if (r.count > 0) {
                            Calendar c = Calendar.getInstance();
                            c.setTimeInMillis(result.get(0).timeStart);
                            firstDay = c.get(Calendar.DAY_OF_MONTH);
                            firstMonth = c.get(Calendar.MONTH);
                            firstYear = c.get(Calendar.YEAR);
                            dateFlags.add(true);
                        }
                        for (int i = 1; i < r.count; i++) {
                            Calendar c = Calendar.getInstance();
                            c.setTimeInMillis(result.get(i).timeStart);
                            curDay = c.get(Calendar.DAY_OF_MONTH);
                            curMonth = c.get(Calendar.MONTH);
                            curYear = c.get(Calendar.YEAR);

                            if (curDay == firstDay && curMonth == firstMonth && curYear == firstYear) {
                                dateFlags.add(false);
                            } else {
                                dateFlags.add(true);
                                firstDay = curDay;
                                firstMonth = curMonth;
                                firstYear= curYear;
                            }
                        }
                    }
                    return r;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // filtered and dateFlags are replaced together, so their indices line up
                    // before the redraw.
                    filtered = (ArrayList<CallRecord>) results.values;
                    CallLogAdapter.this.dateFlags = dateFlags;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public int getCount() {
            return filtered.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null and getItemId returns 0, so callers read rows from filtered
            // directly, as the click listeners do.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Adapter fields overwritten on every getView call, not kept per row.
         */
        CallRecord current;
        ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new row looks up its child views once and keeps them in the holder stored as
                // the view's tag.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_call_record, parent, false);
                holder = new ViewHolder();
                holder.profileImage = (CircleImageView) convertView.findViewById(R.id.imgProfile);
                holder.nameText = (TextView) convertView.findViewById(R.id.txtName);

                holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);

                holder.durationText = (TextView) convertView.findViewById(R.id.duration);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
                holder.callIcon = (ImageView) convertView.findViewById(R.id.ico_call);
                holder.dateText = (TextView) convertView.findViewById(R.id.txtDate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled row may still have a loader decoding the previous record's avatar. A
                // cancelled AsyncTask does not call onPostExecute, so that image is not set on
                // this row.
                if (holder.profileImage.getTag() != null) {
                    ProfileImageLoader loader = (ProfileImageLoader) holder.profileImage.getTag();
                    if (loader.getStatus() == AsyncTask.Status.RUNNING) {
                        loader.cancel(true);
                    }
                }
            }

            current = filtered.get(position);
            holder.nameText.setText(current.name);
            holder.timeText.setText(AppSettings.formatTime(getActivity(), current.timeStart));
            holder.dateText.setText(AppSettings.formatDate(getActivity(), current.timeStart));
            // dateFlags shares its indices with filtered, which this position indexes.
            if (dateFlags.get(position)) {
                holder.dateText.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }
            // 1: incoming, 0: outgoing
            if (current.direction == 1) {
                holder.callIcon.setVisibility(View.VISIBLE);
                holder.callIcon.setImageResource(R.drawable.ico_received_call);
            } else if (current.direction == 0) {
                holder.callIcon.setVisibility(View.VISIBLE);
                holder.callIcon.setImageResource(R.drawable.ico_out_call);
            } else {
                holder.callIcon.setVisibility(View.GONE);
            }

            holder.durationText.setText(AppSettings.formatDuration(getActivity(), current.duration));
            // The default image is set first, so a recycled row does not keep the previous avatar
            // while loading or when the record has none.
            holder.profileImage.setImageResource(R.drawable.ic_profile_default);

            if (selectionMode) {
                final int recordIndex = records.indexOf(current);
                holder.checkBox.setVisibility(View.VISIBLE);
                // The last bind's listener is taken off first, so setting this row's check never
                // writes into the slot of the record the view showed before.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(selections.get(recordIndex));
                // The record index is captured because a new listener is set on every bind of a
                // recycled checkbox.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    int index = recordIndex;

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes to selections at the record's index, whatever a search shows.
                        selections.set(index, isChecked);
                    }
                });
            } else {
                holder.checkBox.setVisibility(View.GONE);

            }
            // A loader starts only for a non-empty avatar. The tag lets a later bind of this view
            // find the loader and cancel it.
            if (current.avatar != null && current.avatar.length() > 0) {
                ProfileImageLoader loader = new ProfileImageLoader(current.avatar, holder.profileImage);
                loader.execute();
                holder.profileImage.setTag(loader);
            }

            return convertView;

        }

        class ViewHolder {
            CircleImageView profileImage;
            TextView nameText;
            TextView timeText;
            TextView durationText;
            TextView dateText;
            ImageView callIcon;
            CheckBox checkBox;
        }

        class ProfileImageLoader extends AsyncTask<Void, Void, Bitmap> {
            Uri imageUri;

            ImageView target;

            private ProfileImageLoader(String uri, ImageView target) {
                imageUri = Uri.parse(uri);
                this.target = target;
            }

            /**
             * Runs on the background thread through doInBackground.
             */
            protected Bitmap decodeImage(Void... params) {
                return AppSettings.loadBitmap(getActivity(), imageUri);
            }

            protected void setBitmap(Bitmap result) {
                // Checked so a task cancelled after decoding does not set its bitmap on a view
                // that now shows another record.
                if (!isCancelled()) {
                    target.setImageBitmap(result);
                }
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodeImage(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                setBitmap(result);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the request code used when opening DetailActivity. The rows are only redrawn here,
        // not reloaded.
        if (requestCode == 1) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getting reference from the view

        rootView = inflater.inflate(R.layout.fragment_tab_layout, container, false);

        // The views are found before loadRecords because it uses listView and emptyView directly.
        listView = (ListView) rootView.findViewById(R.id.lv);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);

        searchResultText = (TextView) rootView.findViewById(R.id.search_result_for);
        loadRecords();

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload happens only when needsRefresh was set, so an ordinary return to the screen
        // keeps the current list and selection.
        if (needsRefresh) {
            loadRecords();
        }
    }

}
