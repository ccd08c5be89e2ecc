/*
 * Lists stored call recordings in one tab of Main, loading all, outgoing or incoming records by
 * filterMode, and lets the user search them by name, display time or number. refreshList loads
 * callRecords and resets the parallel selected flags. The adapter's Filter then builds
 * filteredRecords and the per-row date flags from callRecords, so each reload, delete or return
 * from the detail screen reruns it with the last search text. A long press starts selection mode:
 * checkboxes write into selected at the record's index in callRecords, and deleteSelected removes
 * those files and records and saves the full list. An optional help row at list position 0 shifts
 * every other position by one.
 */
package com.fenbetec.allcallrecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.fenbetec.objects.CallRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class CallLogFragment extends Fragment {


    View rootView;
    ListView listView;
    /**
     * Records for the current filterMode in loaded order; selected holds one flag per entry at the
     * same index, and the two lists shrink together on delete.
     */
    ArrayList<CallRecord> callRecords;
    ArrayList<Boolean> selected;
    /**
     * 0 loads every record, 1 outgoing only, and any other value incoming only; refreshList reads
     * it on each load.
     */
    public int filterMode = 0;
    /**
     * When false, the adapter never shows a help row, whatever the stored tip flags say.
     */
    public boolean showHelp = true;
    /**
     * When true, the next onResume or a visible setUserVisibleHint reloads from storage;
     * refreshList clears it.
     */
    public boolean needsRefresh = false;
    TextView emptyView;
    TextView searchResultText;
    SharedPreferences prefs;

    com.google.android.gms.ads.InterstitialAd gmsInterstitialAd;
    InterstitialAd fbInterstitialAd;

    /**
     * Builds both interstitials against the hosting activity and starts loading them; it runs from
     * onCreateView, so an attached activity is present.
     */
    void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        gmsInterstitialAd = new com.google.android.gms.ads.InterstitialAd(getActivity());
        gmsInterstitialAd.setAdUnitId(getString(R.string.intr_ad_id));
        gmsInterstitialAd.loadAd(adRequest);
        // init fan ad
        fbInterstitialAd = new InterstitialAd(getActivity(), getString(R.string.intr_ad_fan));
        fbInterstitialAd.loadAd();
    }

    /**
     * Starts an asynchronous filter of the adapter and shows or hides the caption; null or empty
     * text restores the full list. The stored searchText lets later reloads, deletes and returns
     * from the detail screen apply the same query again.
     */
    public void search(String text) {
        adapter.getFilter().filter(text);
        adapter.searchText = text;
        if (text == null || text.length() <= 0) {
            searchResultText.setVisibility(View.GONE);
        } else {
            searchResultText.setVisibility(View.VISIBLE);
            // For the query abc the caption is the search_result_for string, a space, "abc" in
            // quotes, then a colon.
            searchResultText.setText(String.format("%s %s: ", getString(R.string.search_result_for), "\"" + text + "\""));
        }
    }

    boolean selectionMode = false;
    CallLogAdapter adapter;

    /**
     * Reloads callRecords for filterMode, switches between the list and the empty view, and resets
     * every selection flag. Without an activity there is no context to load from, so it returns at
     * once. The adapter and click listeners are created only on the first call; later calls
     * refilter, so that filteredRecords follows the new list.
     */
    public void refreshList() {
        Log.e("showCallLog", "showCallLog");
        if (getActivity() == null) {
            return;
        }
        needsRefresh = false;
        if (filterMode == 0) {
            this.callRecords = CallRecord.loadRecords(getActivity());
        } else if (filterMode == 1) {
            this.callRecords = CallRecord.loadOutgoing(getActivity());
        } else {
            this.callRecords = CallRecord.loadIncoming(getActivity());
        }

        if (callRecords.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // One false flag per record, so selected.size() equals callRecords.size(); selectionMode
        // itself is left as it is.
        selected = new ArrayList<Boolean>();
        for (int i = 0; i < callRecords.size(); i++) {
            selected.add(false);
        }

        if (adapter == null) {
            adapter = new CallLogAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    // With a help row at position 0, list positions run one ahead of
                    // filteredRecords; tapping the help row gives -1, which the check below
                    // ignores.
                    if (adapter.showHelpRow)
                        pos--;

                    if (pos >= 0) {
                        if (selectionMode) {
                            // In selection mode a tap only sets the flag, never clears it; indexOf
                            // maps the filtered row back to its slot in selected.
                            selected.set(callRecords.indexOf(adapter.filteredRecords.get(pos)), true);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Opens the detail screen with the filtered list as JSON and the
                            // tapped row's position; request code 1 makes onActivityResult
                            // refilter on return.
                            Intent i = new Intent();
                            i.setClass(getActivity(), DetailActivity.class);
                            i.putExtra("pos", pos);
                            i.putExtra("save", false);
                            // pos counts the rows shown, which a search filters
                            i.putExtra("data", CallRecord.toJsonArray(adapter.filteredRecords).toString());
                            startActivityForResult(i, 1);
                        }
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (adapter.showHelpRow)
                        pos--;

                    if (pos >= 0) {
                        // Starts selection mode, marks the pressed record and asks Main to show
                        // the selection menu; returning true consumes the press, so it does not
                        // also count as a click.
                        selectionMode = true;
                        selected.set(callRecords.indexOf(adapter.filteredRecords.get(pos)), true);
                        adapter.notifyDataSetChanged();
                        Main main = (Main) getActivity();
                        main.updateMenuVisibility(true);
                    }
                    return true;
                }
            });

        } else {
            adapter.getFilter().filter(adapter.searchText);
        }

    }

    /**
     * Hides the checkboxes on the next bind but keeps the selected flags; each bind outside
     * selection mode also asks Main to hide the menu while this tab is visible.
     */
    public void exitSelectionMode() {
        selectionMode = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * If any flag is false, every flag becomes true; if all are already true, every flag becomes
     * false. E.g. [true, false] becomes [true, true], and [true, true] becomes [false, false]. An
     * empty list stays empty.
     */
    public void toggleSelectAll() {
        boolean all = false;
        for (boolean flag : selected) {
            if (!flag) {
                all = true;
                break;
            }
        }

        for (int i = 0; i < selected.size(); i++) {
            selected.set(i, all);
        }
        adapter.notifyDataSetChanged();
    }

    public void deleteSelected() {
        // callRecords may hold only a part of the records, so the deleted ones leave the whole list
        ArrayList<CallRecord> allRecords = CallRecord.loadRecords(getContext());
        // Walks callRecords with its parallel flags, deleting each selected record's file and
        // dropping the record from callRecords, selected and the freshly loaded full list.
        for (int i = 0; i < callRecords.size(); i++) {
            if (selected.get(i)) {
                CallRecord record = callRecords.get(i);
                File file = new File(record.filePath);
                // A failed file delete is only logged; the record still leaves every list.
                if (!file.delete()) {
                    Log.e("File", "missing");
                }
                callRecords.remove(record);
                // Removing an entry shifts the next one down to i, so i-- makes the loop test that
                // index again. With flags [true, true, false], i stays at 0 for both removals and
                // then the third entry is checked.
                selected.remove(i);
                i--;
                CallRecord.remove(allRecords, record);
            }
        }
        // The full list is what gets stored, whichever filterMode this tab loaded.
        CallRecord.saveRecords(getContext(), allRecords);
        exitSelectionMode();
        // Refilters so that filteredRecords and the date flags follow the shrunken callRecords.
        adapter.getFilter().filter(adapter.searchText);

        // This tab reloads from storage the next time it is resumed or shown.
        needsRefresh = true;
        Main main = (Main) getActivity();
        main.markFragmentsForReload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from a row tap; refiltering applies the search text to the current
        // callRecords.
        if (requestCode == 1) {
            adapter.getFilter().filter(adapter.searchText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be found and prefs set before refreshList runs, because it writes to listView
        // and emptyView and the adapter's constructor reads the tip flags from prefs.
        rootView = inflater.inflate(R.layout.fragment_tab_layout, container, false);
        listView = (ListView) rootView.findViewById(R.id.lv);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        searchResultText = (TextView) rootView.findViewById(R.id.search_result_for);
        prefs = getActivity().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        refreshList();
        loadAds();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when marked, so a plain resume keeps the current list and selection.
        if (needsRefresh)
            refreshList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Turning to a tab resumes nothing, so a marked tab reloads when it is shown again.
        if (isVisibleToUser && needsRefresh)
            refreshList();
    }

    /**
     * Adapter over filteredRecords with an optional first help row; row p maps to filteredRecords
     * index p-1 while that row is shown, and to index p otherwise.
     */
    private class CallLogAdapter extends BaseAdapter implements Filterable {
        /**
         * holder and record hold only the last row bound by getView and are overwritten on each
         * call.
         */
        ViewHolder holder;
        CallRecord record;
        /**
         * Starts empty, so a refilter before any search shows every record.
         */
        String searchText = "";
        boolean showHelpRow = false;
        String[] helpTexts;
        /**
         * Index of the first tip whose preference key, the tip index as a string, is still true;
         * -1 when none is.
         */
        int helpIndex;
        ArrayList<CallRecord> filteredRecords = new ArrayList<CallRecord>();
        /**
         * One flag per filteredRecords entry, true where a row's date differs from the last date
         * shown, so only the first row of each day shows its date.
         */
        ArrayList<Boolean> dateVisible;


        CallLogAdapter() {
            // notifyDataSetChanged reads the tips, and a filter may publish before filter returns
            helpTexts = getResources().getStringArray(R.array.help);
            // The filter publishes later on the UI thread. The loop below picks the help row the
            // same way notifyDataSetChanged does.
            getFilter().filter("");
            showHelpRow = false;
            helpIndex = -1;
            if (CallLogFragment.this.showHelp) {
                for (int i = 0; i < helpTexts.length; i++) {
                    // Keys are "0", "1" and so on, and a missing key reads as true, so each tip
                    // shows until closed. E.g. with "0" stored false and "1" missing, helpIndex is
                    // 1.
                    if (prefs.getBoolean("" + i, true)) {
                        helpIndex = i;
                        showHelpRow = true;
                        break;
                    }
                }
            }
        }

        /**
         * Row views looked up once per inflated record view and kept in its tag.
         */
        class ViewHolder {
            CircleImageView profileImage;
            TextView nameText;
            TextView timeText;
            TextView durationText;
            TextView dateText;
            CheckBox checkBox;
            ImageView callTypeIcon;
        }

        @Override
        public int getCount() {
            // E.g. 5 filtered records plus a help row give 6 rows.
            int count = filteredRecords.size();
            if (showHelpRow)
                count++;
            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Type 1 is the help row and type 0 a record row, so the ListView reuses each layout
            // only for rows of its own kind; getView relies on this when it casts the tag.
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            if (showHelpRow && i == 0)
                return 1;
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final int pos = i - (showHelpRow ? 1 : 0);
            if (i == 0 && showHelpRow) {
                if (view == null) {
                    // Listeners are set only when the help view is inflated. They read helpIndex
                    // when clicked, so a reused help view acts on the tip it currently shows.
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_help, viewGroup, false);
                    View close = view.findViewById(R.id.close);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showHelpRow = false;
                            // Stores false under the current tip's key; notifyDataSetChanged then
                            // moves to the next tip still true, or drops the row when none is
                            // left.
                            prefs.edit().putBoolean("" + helpIndex, false).apply();
                            notifyDataSetChanged();
                        }
                    });

                    close = view.findViewById(R.id.help);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent();
                            i.setClass(getActivity(), Setting.class);
                            // as the drawer's Settings does, so that Main shows what changed there
                            getActivity().startActivityForResult(i, 1);
                        }
                    });
                }

                TextView text = (TextView) view.findViewById(R.id.text1);
                // Set on every bind, so that a reused help view shows the tip that comes next.
                text.setText(helpTexts[helpIndex]);

            } else {
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_call_record, viewGroup, false);
                    holder = new ViewHolder();
                    holder.profileImage = (CircleImageView) view.findViewById(R.id.imgProfile);
                    holder.nameText = (TextView) view.findViewById(R.id.txtName);
                    holder.timeText = (TextView) view.findViewById(R.id.txtTime);
                    holder.durationText = (TextView) view.findViewById(R.id.duration);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.check);
                    holder.callTypeIcon = (ImageView) view.findViewById(R.id.ico_call);
                    holder.dateText = (TextView) view.findViewById(R.id.txtDate);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                    // A reused row may still have a thumbnail load running for its old record;
                    // cancelling it keeps that bitmap off this row, because showBitmap skips
                    // cancelled tasks.
                    if (holder.profileImage.getTag() != null) {
                        ThumbnailLoader loader = (ThumbnailLoader) holder.profileImage.getTag();
                        if (loader.getStatus() == AsyncTask.Status.RUNNING) {
                            loader.cancel(true);
                        }
                    }
                }

                // Indexes filteredRecords, while the checkbox below indexes selected, which
                // follows callRecords, at the index of this row's record.
                record = filteredRecords.get(pos);
                holder.nameText.setText(record.name);
                holder.timeText.setText(AppSettings.formatTime(getActivity(), record.timeStart));
                holder.dateText.setText(AppSettings.formatDate(getActivity(), record.timeStart));
                // Before the first publish dateVisible is null, and the date view's visibility is
                // left as it was.
                if (dateVisible != null && dateVisible.size() > 0) {
                    if (dateVisible.get(pos)) {
                        holder.dateText.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateText.setVisibility(View.GONE);
                    }
                }
                // Direction 1 shows the received icon and 0 the outgoing icon; any other value
                // hides the icon.
                if (record.direction == 1) {
                    holder.callTypeIcon.setVisibility(View.VISIBLE);
                    holder.callTypeIcon.setImageResource(R.drawable.ico_received_call);
                    Log.e("e", "in pos" + pos);
                } else {
                    if (record.direction == 0) {
                        holder.callTypeIcon.setVisibility(View.VISIBLE);
                        holder.callTypeIcon.setImageResource(R.drawable.ico_out_call);
                        Log.e("e", "out pos" + pos);
                    } else {
                        holder.callTypeIcon.setVisibility(View.GONE);
                        Log.e("e", "not know pos" + pos);
                    }
                }
                holder.durationText.setText(AppSettings.formatDuration(getActivity(), record.duration));
                // The default picture goes in first, so a reused row does not keep the previous
                // record's photo while a new one loads or when this record has none.
                holder.profileImage.setImageResource(R.drawable.ic_profile_default);

                if (selectionMode) {
                    // indexOf finds the record in callRecords, whose slots selected follows.
                    final int index = callRecords.indexOf(record);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // The listener captures this row's record index; it is taken off before the
                    // check is set and replaced on every bind, so a recycled view never writes
                    // into another row's slot.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(selected.get(index));
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        int position = index;

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            selected.set(position, b);
                        }
                    });
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                    // Only the tab on screen may hide the selection menu
                    if (getUserVisibleHint()) {
                        Main main = (Main) getActivity();
                        main.updateMenuVisibility(false);
                    }
                }
                // A non-empty avatar string starts a background load, and the task is kept in the
                // image's tag so a later bind of this view can cancel it.
                if (record.avatar != null && record.avatar.length() > 0) {
                    ThumbnailLoader loader = new ThumbnailLoader(record.avatar, holder.profileImage);
                    loader.execute();
                    holder.profileImage.setTag(loader);
                }
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            // Each call returns a new Filter, so each filter run keeps its own dateFlags until its
            // publish step.
            return new Filter() {
                ArrayList<Boolean> dateFlags;

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Runs on a worker thread. An empty query returns callRecords itself; any
                    // other query collects the matches into a new list in callRecords order. In
                    // both cases the date flags are then built over the result.
                    FilterResults results = new FilterResults();
                    ArrayList<CallRecord> filteredItems = new ArrayList<>();
                    dateFlags = new ArrayList<Boolean>();
                    Calendar c;
                    int curDay = 0, curMonth = 0, curYear = 0, day, month, year;
                    // With no list loaded, filtering gives an empty result and not a null one.
                    if (callRecords == null)
                        callRecords = new ArrayList<CallRecord>();
                    if (charSequence == null || charSequence.length() == 0) {
                        results.count = callRecords.size();
                        results.values = callRecords;
                        if (results.count > 0) {
                            c = Calendar.getInstance();
                            // The first row always shows its date, and each later row shows it
                            // only when its day, month or year differs from the last shown date,
                            // in the device's calendar. E.g. calls on the 3rd, 3rd and 4th of one
                            // month give [true, false, true].
                            c.setTimeInMillis(callRecords.get(0).timeStart);
                            curDay = c.get(Calendar.DATE);
                            curMonth = c.get(Calendar.MONTH);
                            curYear = c.get(Calendar.YEAR);
                            dateFlags.add(true);
                        }
                        for (int i = 1; i < results.count; i++) {
                            c = Calendar.getInstance();
                            c.setTimeInMillis(callRecords.get(i).timeStart);
                            day = c.get(Calendar.DATE);
                            month = c.get(Calendar.MONTH);
                            year = c.get(Calendar.YEAR);


                            if (day == curDay && month == curMonth && year == curYear) {
                                dateFlags.add(false);
                            } else {
                                dateFlags.add(true);
                                curDay = day;
                                curMonth = month;
                                curYear = year;
                            }

                        }
                    } else {
                        // Name matching is normalized and case-insensitive; display time and
                        // cleaned number are checked against the lowercased query as they are.
                        String text = AppSettings.normalize(charSequence.toString()).toLowerCase();
                        // Each record is added at most once, on the first of the three checks that
                        // matches.
                        for (int i = 0; i < callRecords.size(); i++) {
                            if (AppSettings.normalize(callRecords.get(i).name).toLowerCase().contains(text)) {
                                filteredItems.add(callRecords.get(i));
                            } else if (callRecords.get(i).getDisplayTime(getActivity()).contains(text)) {
                                filteredItems.add(callRecords.get(i));
                            } else if (callRecords.get(i).getCleanNumber().contains(text)) {
                                filteredItems.add(callRecords.get(i));
                            }
                        }
                        results.count = filteredItems.size();
                        results.values = filteredItems;
                        if (results.count > 0) {
                            c = Calendar.getInstance();
                            c.setTimeInMillis(filteredItems.get(0).timeStart);
                            curDay = c.get(Calendar.DATE);
                            curMonth = c.get(Calendar.MONTH);
                            curYear = c.get(Calendar.YEAR);
                            dateFlags.add(true);
                        }
                        for (int i = 1; i < results.count; i++) {
                            c = Calendar.getInstance();
                            c.setTimeInMillis(filteredItems.get(i).timeStart);
                            day = c.get(Calendar.DATE);
                            month = c.get(Calendar.MONTH);
                            year = c.get(Calendar.YEAR);

                            if (day == curDay && month == curMonth && year == curYear) {
                                dateFlags.add(false);
                            } else {
                                dateFlags.add(true);
                                curDay = day;
                                curMonth = month;
                                curYear = year;
                            }

                        }
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    // Runs on the UI thread; the list and its date flags are swapped together
                    // before the redraw. With an empty query filteredRecords is the very
                    // callRecords object.
                    filteredRecords = (ArrayList<CallRecord>) results.values;
                    dateVisible = dateFlags;
                    CallLogAdapter.this.notifyDataSetChanged();
                }
            };
        }

        /**
         * Loads one avatar bitmap off the UI thread and sets it on the target image unless the
         * task was cancelled, which getView does when it reuses the row.
         */
        class ThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {
            ImageView target;
            Uri imageUri;

            private ThumbnailLoader(String uri, ImageView target) {
                imageUri = Uri.parse(uri);
                this.target = target;
            }

            protected Bitmap loadBitmap(Void... params) {
                return AppSettings.loadBitmap(getActivity(), imageUri);
            }

            protected void showBitmap(Bitmap bitmap) {
                if (!isCancelled()) {
                    target.setImageBitmap(bitmap);
                }
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Recomputes the help row before each redraw, so after a tip is closed the next
            // enabled tip shows and the row count follows. It reads the outer showHelp, so
            // clearing that flag hides the row on the next redraw.
            showHelpRow = false;
            if (showHelp) {
                for (int i = 0; i < helpTexts.length; i++) {
                    if (prefs.getBoolean("" + i, true)) {
                        helpIndex = i;
                        showHelpRow = true;
                        break;
                    }
                }
            }

            super.notifyDataSetChanged();
        }
    }
}
