/*
 * Shows the reminder intervals from a string resource array in a full-height list, and opens a
 * text view screen for a tapped entry, keyed by the part of its text before the first colon. The
 * Yoga root is recalculated and applied on the first layout pass and on every size change.
 */
package com.elbetec.praxis_app.childhealthcheck;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.ReminderAdapter;

import common.Strings;

import de.elbetec.libs.layout.YLayout;

import java.util.Locale;

public class ChildHealthCheckReminderActivity extends ToolbarActivity {

    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle( Strings.get("my_service_menu_reminder_name"));

        ListView listView = new ListView( this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // empty selector: no highlight on touched items
        var states = new StateListDrawable();
        listView.setSelector(states);

        var scrollLayout = new YLayout( listView);
        scrollLayout.setFlex(1.0f);
        root.appendChild( scrollLayout);

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if( adapter != null) {
                // Example: an item "Abc:xyz" gives "abc"; an item without a colon is used whole,
                // and one starting with a colon gives an empty string, so nothing opens.
                String viewUrl = adapter.getItem(i).split(":")[0].toLowerCase(Locale.GERMANY);
                if (!viewUrl.isEmpty()) {
                    var launchIntent = new Intent( this, TextViewActivity.class);
                    launchIntent.putExtra("view_url", viewUrl);
                    startActivity( launchIntent);
                }
            }
        });

        var stringArray = getResources().getStringArray(R.array.reminder_intervals);
        // The adapter field is assigned after the click listener is set, which is why the listener
        // checks it for null before use.
        adapter = new ReminderAdapter( this, stringArray);
        listView.setAdapter( adapter);

        attachLayoutListeners();
        // The root view is added filling the window in both dimensions.
        addContentView( root.view, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

        // Compute the Yoga layout for the new window size first, then apply the results to the
        // views.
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
