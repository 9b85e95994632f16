/*
 * Feeds a ListView with doctor cells and narrows them by free-text search. All data sits in list,
 * while only the matches sit in filteredList, which getCount, getItem and getView read. addAll
 * replaces the data and reruns the filter with the last query, and publishResults copies the
 * matches in and refreshes the view. A state given to setRestoreState is applied once, after the
 * next publish.
 */
package com.elbetec.praxis_app.doctors.adapters;

import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;

import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.views.DoctorCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DoctorListAdapter extends ArrayAdapter<DoctorShortInfo> {
    private ListView listView;
    /**
     * filteredList stays one instance for the adapter's lifetime; each filter run replaces its
     * contents.
     */
    private List<DoctorShortInfo> list,
        filteredList;
    private static final String TAG = "doc:";
    /**
     * Last query passed to the filter, kept so addAll can reapply it; while it is empty, every
     * item shows.
     */
    private String filteredText = "";
    private Parcelable state;

    public DoctorListAdapter(ListView doctorList) {
        // Resource 0 goes unused because getView builds DoctorCell views itself.
        super(doctorList.getContext(), 0);
        listView = doctorList;
        list = new ArrayList<>();
        filteredList = new ArrayList<>();
        listView.setAdapter(this);
    }

    /**
     * Copies the collection into a fresh source list and then filters asynchronously, so the
     * visible rows change only when publishResults runs.
     */
    public void addAll(List<DoctorShortInfo> collection) {
        list = new ArrayList<>();
        list.addAll(collection);

        getFilter().filter(filteredText);
    }

    @Override
    public void clear() {
        // Empties the source list; filteredList, which backs getCount and getItem, is rebuilt only
        // by a later filter run.
        list = new ArrayList<>();
        super.clear();
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public DoctorShortInfo getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public Filter getFilter() {
        // Returns a new Filter on every call; Android runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence keywords) {
                Log.i(TAG,"in filter: " + keywords + " total: " + list.size());
                filteredText = keywords.toString();

                FilterResults results = new FilterResults();

                List<DoctorShortInfo> _filteredList = new ArrayList<>();
                // Lowercases the query, turns each run of characters that are neither letters nor
                // digits into a space, and splits on spaces. For example, "Dr. Meier-Bad" becomes
                // dr, meier, bad. A leading separator yields an empty first token, which the loop
                // below skips.
                List<String> keywordsList = Arrays.asList(keywords.toString().toLowerCase(Locale.GERMANY).replaceAll("[^\\p{L}\\d]+", " ").split("\\s+"));
                List<String> targetKeywordsList = new ArrayList<>();

                for (String word : keywordsList) {
                    if (!word.isEmpty()) {
                        // The leading space lets a word match only where a word in the item
                        // keywords begins, so " bad" matches "bader" but not "abad".
                        targetKeywordsList.add(" " + word);
                    }
                }

                int count = targetKeywordsList.size();
                Log.d(TAG,"start filtering: " + count + " words...");

                if (count != 0) {
                    long startTime = System.currentTimeMillis(),
                        estimatedTime = 0;
                    boolean indicatorRequested = false;

                    for (int i = 0; i < list.size(); i++) {
                        DoctorShortInfo item = list.get(i);

                        if (item.keywords == null) {
                            // Built once per item and cached on it for later runs: a leading
                            // space, then the normalised name, employees and addresses, each
                            // separated by a space.
                            item.keywords = " " + item.name.toLowerCase(Locale.GERMANY).replaceAll("[^\\p{L}\\d]+", " ");

                            for (String employee : item.employees) {
                                item.keywords += " " + employee.toLowerCase(Locale.GERMANY).replaceAll("[^\\p{L}\\d]+", " ");
                            }

                            for (String address : item.addresses) {
                               item.keywords += " " + address.toLowerCase(Locale.GERMANY).replaceAll("[^\\p{L}\\d]+", " ");
                            }
                        }

                        int matched = 0;

                        for (String word: targetKeywordsList) {
                            if (item.keywords.contains(word)) {
                                matched++;
                            }
                        }

                        // An item is kept only if every query word was found in its keywords.
                        if (matched == count) {
                            _filteredList.add(item);
                        }

                        estimatedTime = System.currentTimeMillis() - startTime;

                        // Past 300 ms this only logs, once per run.
                        if (estimatedTime > 300 && !indicatorRequested) {
                            Log.d(TAG,"requesting indicator");
                            indicatorRequested = true;
                        }
                    }

                    Log.i(TAG,"filtering done in " + estimatedTime + "ms");
                } else {
                    // A query with no words, such as one that is empty or all punctuation, passes
                    // every item.
                    _filteredList.addAll(list);
                }

                results.count = _filteredList.size();
                results.values = _filteredList;

                Log.i(TAG,"count filtered: " + results.count);

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filteredList.clear();
                filteredList.addAll((List<DoctorShortInfo>) filterResults.values);

                notifyDataSetChanged();

                // Applied after notifyDataSetChanged so the restored position refers to the new
                // rows, then cleared so it is used only once.
                if (state != null && listView != null) {
                    listView.onRestoreInstanceState(state);
                    state = null;
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DoctorShortInfo description = getItem(position);
        View cell = convertView;

        // Recycled rows are cast to both DoctorCell and CellWithMargin below.
        if (cell == null) {
            cell = new DoctorCell(parent.getContext());
        }

        ((DoctorCell) cell).setDoctor(description, true);
        ((CellWithMargin) cell).calcSize(parent.getWidth());

        return cell;
    }

    public void setRestoreState(Parcelable state1) {
        state = state1;
    }
}
