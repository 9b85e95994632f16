/*
 * Lists the doctor groups from GroupAdapter in a full-height list and moves the registration flow
 * on when one is tapped. RegisterDispatcher picks the next screen from the step name in the
 * intent's current_step extra. The layout callbacks recompute the Yoga tree for each new size.
 */
package com.elbetec.praxis_app.settings.activities;

import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.doctors.adapters.GroupAdapter;
import com.elbetec.praxis_app.register.RegisterDispatcher;

import de.elbetec.libs.layout.YLayout;

/**
 * Registration step "doctorGroup": the user picks a kind of doctor. The next step gets the group's
 * key as extra "GRUPPE", the doctor type by which the doctor list is loaded.
 */
public class SettingsDoctorGroupsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("activity_choose_doctor_group_label"));

        GroupAdapter adapter = new GroupAdapter();
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The next activity is resolved at tap time from this screen's own current_step extra,
            // so that extra has to be set whenever this screen is started.
            Intent intent = RegisterDispatcher.getInstance().activityForNextStep(this, getIntent().getStringExtra("current_step"));
            intent.putExtra("GRUPPE", adapter.getKey(position));
            startActivity(intent);
        });
        YLayout listLo = new YLayout(list);
        // Flex 1 lets the list fill the height that root has left.
        listLo.setFlex(1);
        root.appendChild(listLo);

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the Yoga tree for the new size and applies it to the views.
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
