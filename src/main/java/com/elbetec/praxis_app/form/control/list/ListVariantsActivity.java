/*
 * Shows a ListControl's choices as a searchable list and returns the tapped one as the activity
 * result. The entries arrive either as a JSON array in the intent or from a ListSource class named
 * in it, which is then created and loaded. Each entry is split into a value and a caption before
 * it goes into an ArrayAdapter, whose filter is driven by the toolbar's search text. The tapped
 * entry's value and caption are returned with the field name passed in, so the caller knows which
 * field to set.
 */
package com.elbetec.praxis_app.form.control.list;

import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.utils.Utils;
import com.google.gson.Gson;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * The picker of a ListControl: the entries of the field's list source (sent as "source" with its
 * "splitSeparator" and "prefix", or loaded from the source named "listSourceClass"), filtered by
 * the text typed in the toolbar. A tap hands back the field's name ("field"), the entry's value
 * ("value") and its text ("caption").
 */
public class ListVariantsActivity extends ToolbarActivity {

    /**
     * toString returns the caption, so ArrayAdapter both displays the caption and filters on it,
     * never on the value.
     */
    private static class Entry {
        final String value, caption;

        Entry(String value, String caption) {
            this.value = value;
            this.caption = caption;
        }

        @Override
        public String toString() {
            return caption;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        toolbar.setTitle(intent.getStringExtra("pickerTitle"));
        toolbar.setSearchHint(intent.getStringExtra("filterTitle"));
        toolbar.showSearchBar();

        // Each row's text goes into the R.id.name view of the simple_list_item layout.
        ArrayAdapter<Entry> adapter = new ArrayAdapter<>(this, R.layout.simple_list_item, R.id.name);
        toolbar.setOnTextChangedListener(text -> adapter.getFilter().filter(text));
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        // After filtering, getItem gives the entry in the filtered list, so the position maps to
        // the visible row.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Entry entry = adapter.getItem(position);
            setResult(RESULT_OK, new Intent().putExtra("field", intent.getStringExtra("field"))
                    .putExtra("value", entry.value).putExtra("caption", entry.caption));
            finish();
        });
        YLayout listLo = new YLayout(list);
        listLo.setFlex(1);
        root.appendChild(listLo);

        Observable<ArrayList<String>> entries;
        String separator, prefix;
        // A named source is created from its class name and loaded here, which allows lists that
        // need a backend request.
        if (intent.hasExtra("listSourceClass")) {
            ListSource source = (ListSource) Utils.newInstance(intent.getStringExtra("listSourceClass"));
            entries = source.load();
            separator = source.splitSeparator;
            prefix = source.prefix;
        } else {
            // Gson turns the JSON array into a raw ArrayList whose entries are used as strings.
            entries = Observable.just(new Gson().fromJson(intent.getStringExtra("source"), ArrayList.class));
            separator = intent.getStringExtra("splitSeparator");
            prefix = intent.getStringExtra("prefix");
        }
        // The adapter is only changed on the main thread, since a source's load may deliver on
        // another thread.
        disposables.add(entries.observeOn(AndroidSchedulers.mainThread()).subscribe(loaded -> {
            for (String item : loaded) {
                // With separator "|", the entry "12_true|Name" yields value "12_true" and caption
                // "Name". With no separator found, the value is the whole entry, and the caption
                // is that entry or, with prefix "p_" and entry "x", Strings.get("p_x").
                int split = separator.isEmpty() ? -1 : item.indexOf(separator);
                String value = split < 0 ? item : item.substring(0, split);
                adapter.add(new Entry(value, split >= 0 ? item.substring(split + separator.length()) : prefix.isEmpty() ? item : Strings.get(prefix + item)));
            }
        }, error -> showAlert(Strings.get("error"), error.getMessage())));

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The root layout is recalculated for the new size and applied to the views, here and on
        // every later size change.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
