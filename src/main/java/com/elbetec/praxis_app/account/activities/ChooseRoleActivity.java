/*
 * Shows one row per role name read from a whitespace-separated string and lets the user tick one
 * by tapping. The toolbar's next button checks that a role was picked, sets the two static flags
 * and the RegisterDispatcher value, then starts the step after the one named in the intent. The
 * page is a Yoga layout under root, recomputed on the first layout pass and on every size change.
 */
package com.elbetec.praxis_app.account.activities;

import common.Strings;

import android.app.AlertDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.account.RoleListInfo;
import com.elbetec.praxis_app.account.RolesListAdapter;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration step "role": for whom the account is (the keys of the "userPossibleRoles" string,
 * e.g. "myself" or "u0_patient"). The choice is handed on as RegisterDispatcher value "role".
 */
public class ChooseRoleActivity extends ToolbarActivity {

    /** The U0 role was chosen: the doctor list starts limited to doctors who offer U0. */
    public static boolean u0;
    /** The U0 role was chosen: the account is for the patient herself, so only her insurance counts. */
    public static boolean patientOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("activity_choose_role_label"));

        RolesListAdapter adapter = new RolesListAdapter();
        List<ListInfo> items = new ArrayList<>();
        // Trimming first and splitting on runs of whitespace turns " myself  u0_patient " into
        // ["myself", "u0_patient"]. An empty string still splits into one "" entry, which the
        // isEmpty check skips.
        for (String role : Strings.get("userPossibleRoles").trim().split("\\s+")) {
            if (!role.isEmpty()) {
                RoleListInfo info = new RoleListInfo();
                info.name = role;
                items.add(info);
            }
        }
        adapter.setItems(items);

        ListView list = new ListView(this);
        list.setDividerHeight(0);
        list.setDivider(null);
        // An empty StateListDrawable as selector removes the platform's press highlight, so the
        // adapter's own row drawing is the only mark of the choice.
        list.setSelector(new StateListDrawable());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // notifyDataSetChanged redraws every row so the mark moves to the tapped one. Tapping
            // the selected row again keeps it selected, because there is no way to deselect.
            adapter.selectedRole = adapter.getListItem(position).name;
            adapter.notifyDataSetChanged();
        });
        YLayout listLo = new YLayout(list);
        listLo.setFlex(1);
        root.appendChild(listLo);

        YToolbarTextButton nextBtn = new YToolbarTextButton(this);
        nextBtn.setCaption(Strings.get("next"));
        toolbar.addRightButton(nextBtn);
        nextBtn.setOnClickListener(v -> {
            // selectedRole stays null until a row is tapped, so next only warns and stays on this
            // page.
            if (adapter.selectedRole == null) {
                new AlertDialog.Builder(this)
                        .setMessage(Strings.get("choose_role_hint"))
                        .setPositiveButton(Strings.get("ok"), null)
                        .show();
                return;
            }
            // Both flags are written on every press, so going back, picking "myself" and pressing
            // again resets both to false.
            u0 = adapter.selectedRole.equals("u0_patient");
            patientOnly = u0;
            RegisterDispatcher.getInstance().setValue("role", adapter.selectedRole);
            // The next activity is chosen from the step name the caller put in the "current_step"
            // extra.
            startActivity(RegisterDispatcher.getInstance().activityForNextStep(this, getIntent().getStringExtra("current_step")));
        });

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Both layout callbacks recompute root's Yoga layout for the new size and apply it to the
     * views.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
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
