/*
 * Lets the user enter the last date of a reminder type and stores a reminder built from it. The
 * type arrives as the "reminder_type" extra, a name key ending in "_name", and the title, text and
 * date-caption keys are derived from it. On save the date is validated, the reminder stored under
 * that type is replaced, and the reminders are saved. An analytics event is then logged and the
 * screen closes. Invalid input instead shows the first form error in a dialog. Layout is computed
 * on the root node on the first pass and again on every size change.
 */
package com.elbetec.praxis_app.reminders.activities;

import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.validator.NotInFutureValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.Reminder;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AddReminderActivity extends ToolbarActivity {
    static private final String TAG = "rem:";
    SharedPreferences prefs;
    /**
     * Holds the key that was passed in, for example "reminder_flu_name".
     */
    String selectedReminderType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceStore.getPreferences();

        // The result is set first, so every exit, including the early finish below, reports
        // cancellation.
        setResult(Activity.RESULT_CANCELED);

        // Without a type no keys can be derived, so the screen shows a message and closes. The
        // return stops the layout code from running.
        if (getIntent() == null || getIntent().getStringExtra("reminder_type") == null) {
            Toast.makeText(this, "Kein Reminder gefunden. Versuchen Sie es erneut.", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        } else {
            selectedReminderType = getIntent().getStringExtra("reminder_type");
        }

        ScrollView scrollView = new ScrollView(this);
        // The scroll view is wrapped so it takes part in the flex layout. Flex 1 makes it fill the
        // space left in root.
        YLayout scroll = new YLayout(scrollView);
        root.appendChild(scroll);
        scroll.setFlex(1);
        scroll.setOverflow(YogaOverflow.SCROLL);

        YLayout cont = new YLayout(this);
        scroll.appendChild(cont);

        YLayout white = new YLayout(this);
        cont.appendChild(white);
        white.view.setBackgroundColor(0xFFffffff);

        white.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(25));
        white.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        TextLayout label1 = new TextLayout(this);
        white.appendChild(label1);
        // "reminder_flu_name" becomes "reminder_flu_title". Note that replace changes every
        // "_name" in the key, not only the suffix.
        label1.setText2(Strings.get(selectedReminderType.replace("_name", "_title")));
        label1.applyStyles("label.header1.black");
        label1.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));

        TextLayout label2 = new TextLayout(this);
        white.appendChild(label2);
        label2.setText2(Strings.get(selectedReminderType.replace("_name", "_text")));
        label2.applyStyles("label.black");

        YLayout boxBody = new YLayout(this);
        cont.appendChild(boxBody);

        boxBody.setPadding(YogaEdge.TOP, LayoutDimens.dp(16));
        boxBody.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        TextLayout label3 = new TextLayout(this);
        boxBody.appendChild(label3);
        // The caption above the date field comes from the "_last_date" key.
        label3.setText2(Strings.get(selectedReminderType.replace("_name", "_last_date")));
        label3.applyStyles(".darkColored");

        Form form = new Form();
        form.controlset = "whitefields";

        // The field starts at today's date, in the same dd.MM.yyyy pattern that the save handler
        // parses.
        form.addField(new DateField("date", DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault()))
                .setCaption("")
                .addValidator(new NotemptyValidator())
                .addValidator(new NotInFutureValidator()));

        YLayout formLayout = form.createYlayouts(this);
        formLayout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));
        boxBody.appendChild(formLayout);


        final GreenButton continueButton = new GreenButton(this);
        final YLayout okrow = new YLayout(continueButton);
        boxBody.appendChild(okrow);
        okrow.setMinHeight(LayoutDimens.dp(48));
        okrow.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(24));

        continueButton.setCaption(Strings.get("save"), false);
        continueButton.setOnClickListener(e -> {
                    // validate runs first, so that isValid reflects the current input.
                    form.validate();
                    if (form.isValid()) {

                        String nameOfReminder= this.selectedReminderType;

                        String dateString = form.getValue("date");
                        // The value is parsed with the same pattern that was used to fill the
                        // field.
                        Date date = DateHelper.parse(dateString, "dd.MM.yyyy");
                        Calendar cal = DateHelper.dateToCalendar(date);


                        ReminderManager rmanager = ReminderManager.instance;
                        // The reminder with this name is removed before the new one is added.
                        // Saving again for the same type therefore replaces the earlier date
                        // instead of adding another reminder.
                        rmanager.removeReminder(nameOfReminder);
                        rmanager.addReminder(new Reminder(nameOfReminder, DateHelper.dateToCalendar(date)));
                        // The change is persisted before the screen closes.
                        rmanager.saveReminders();
                        Bundle eventData = new Bundle();
                        eventData.putString("type", nameOfReminder);
                        // The event records the type key and the date, formatted again as
                        // dd.MM.yyyy.
                        eventData.putString("date", DateHelper.format(cal.getTime(), "dd.MM.yyyy"));

                        ServiceLocator.getInstance().get(FirebaseService.class).logEvent("reminder set", eventData);

                        this.finish();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setTitle(Strings.get("error"));
                        // Only the first error, looked up with this prefix, is shown.
                        builder.setMessage(form.getFirstErrorString("privateDateInput_"));

                        builder.setPositiveButton(Strings.get("ok"), (dialog2, id) -> dialog2.cancel());
                        AlertDialog dialog = builder.show();
                    }

                }
        );

        attachLayoutListeners();

        // The root view is added only after the whole tree is built and the layout listeners are
        // attached.
        this.addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The flex layout is computed for the given size and applied to the views. The same is
        // repeated on each size change below.
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        // Recomputes the layout whenever the available size changes, for example on rotation.
        root.calculateLayout(width, height);
        this.root.apply();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
