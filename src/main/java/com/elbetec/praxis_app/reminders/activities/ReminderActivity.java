/*
 * Shows one reminder alarm, chosen by the "reminder_entry_id" extra, with its short and full text,
 * and lets the user delete it after confirming. A toolbar phone button calls the doctor of the
 * last known account when that doctor has a phone number. The delete button removes the alarm
 * through its parent reminder, saves, and closes the screen.
 */
package com.elbetec.praxis_app.reminders.activities;

import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.layout.IconNode;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

public class ReminderActivity extends ToolbarActivity {
    static final String TAG = "ReminderActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Toolbar button that shows a phone glyph.
        IconNode callButton = new IconNode(this);
        callButton.applyCaptionStyles(".whiteColored");
        callButton.setCaption("\ue0cd");
        callButton.setOnClickListener(
                e -> {

                    // The account is read when the button is tapped, not when the screen is
                    // created.
                    Account acc = ((AccountSource) ServiceLocator
                            .getInstance().get(AccountSource.class))
                            .lastKnownAccount;
                    // Nothing happens if there is no doctor or the doctor has no phone number.
                    if (acc.doctor != null && acc.doctor.hasPhone()) {
                        Doctor.call(this, acc.doctor.phone);
                    }

                }
        );
        this.toolbar.addRightButton(callButton.getLayout());

        SwipeRefreshLayout scrollView = new SwipeRefreshLayout(this);
        scrollView.setColorSchemeResources(2131100603, 2131100604);
        // The swipe container is wrapped as a flex node that fills the space in root and scrolls
        // its content.
        YLayout scrollLayout = new YLayout(scrollView);
        scrollLayout.setFlex(1);
        scrollLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollLayout.setAlignItems(YogaAlign.STRETCH);
        scrollLayout.setOverflow(YogaOverflow.SCROLL);
        this.root.appendChild(scrollLayout);

        YLayout boxBody = new YLayout(this);
        scrollLayout.appendChild(boxBody);
        boxBody.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        boxBody.setPadding(YogaEdge.TOP, LayoutDimens.dp(20));

        TextLayout header1 = new TextLayout(this);
        boxBody.appendChild(header1);
        header1.applyStyles("label.header1");

        TextLayout header2 = new TextLayout(this);
        boxBody.appendChild(header2);
        header2.setMargin(YogaEdge.TOP, LayoutDimens.dp(12));
        header2.applyStyles(".colleague");



        GreenButton addToCalender = new GreenButton(this);
        final YLayout okrow = new YLayout(addToCalender);
        // The button row is appended to root after the scroll area, so it stays below it and does
        // not scroll with the content.
        this.root.appendChild(okrow);
        addToCalender.setCaption(Strings.get("reminder_entry_check"));
        okrow.setMinHeight(LayoutDimens.dp(48));

        // A missing extra gives id 0, which is looked up like any other id.
        int idx = getIntent().getIntExtra("reminder_entry_id", 0);
        ReminderAlarm entry = ReminderManager.instance.getEntry(idx);
        // If no entry matches, both headers stay empty and the delete button later does nothing.
        if (entry != null) {
            header2.setText2(entry.getFullText());
            header1.setText2(entry.getText());
        }


        Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;

        if (acc.doctor != null && acc.doctor.hasPhone()) {
            // The options menu is rebuilt when the doctor can be called.
            this.invalidateOptionsMenu();
        }

        addToCalender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ReminderActivity.this);

                builder.setTitle(R.string.erase_hint_title);
                builder.setMessage(R.string.erase_bookmark_confirmation);

                // Deletion runs only on "yes". "No" just closes the dialog.
                builder.setPositiveButton(R.string.yes, (dialog2, id) -> {
                    // Removal is done on the parent reminder and saved. The screen closes only when there
                    // was an entry to remove.
                    if (entry != null) {
                        entry.getParent().removeEntry(entry);
                        ReminderManager.instance.saveReminders();
                        ReminderActivity.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.no, null);

                AlertDialog dialog = builder.show();
            }
        });
        // Layout listeners must be attached before the root view is added, so the first layout
        // pass reaches onFirstLayoutPass.
        attachLayoutListeners();

        this.addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The flex layout is computed for the given size and applied. The same is repeated on each
        // size change below.
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        this.root.calculateLayout(width, height);
        this.root.apply();
    }
}
