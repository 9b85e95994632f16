/*
 * Lets the user fill in a monitoring form, picked by the "formName" intent extra and built from an
 * XML definition, and saves the answers as an Event in a logbook's local database. onCreate reads
 * the intent extras, wires the toolbar save button and then takes one of two paths: it renders an
 * empty form at once, or, when an event id is given, it loads the logbook and event on a
 * background thread and renders through refreshUI with the stored answers. Saving checks the date,
 * refuses a second event of the same form at the same start, stores the form values as JSON in the
 * event's comment, then triggers a sync and posts an app message. Form values survive activity
 * recreation through the instance-state bundle.
 */
package com.elbetec.praxis_app.lzd.aie.activities;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import json.JsonBody;
import mapping.FormValues;
import storage.PreferenceStore;
import common.ServiceLocator;
import common.Strings;

import org.greenrobot.greendao.AbstractDao;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class AddEventActivity extends ToolbarActivity {

    protected static final String TAG = "AddEventActivity:aie";
    private Form2 form;
    private Logbook logbook;
    private Event event;
    private String formName;
    private String lb_uid;
    /**
     * Holds -1 when the intent carries no "event_id". After a save it holds the saved event's uid,
     * so the duplicate check ignores that event on later saves from the same screen.
     */
    private long eventId;
    private boolean isComplete;
    /**
     * Parsed from the "eventDate" extra with the pattern dd.M.yyyy. refreshUI uses it for the
     * toolbar title, and only when it is not null.
     */
    Date synthesizedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the form has input
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String date = this.getIntent().getStringExtra("eventDate");
        formName = this.getIntent().getStringExtra("formName");
        // Without a form name no definition file can be chosen, so the activity ends before the
        // form or any field is touched.
        if (formName == null) {
            Toast.makeText(this, "Error:nullFormName. Versuchen Sie es bitte später erneut", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        lb_uid = this.getIntent().getStringExtra("logbook_id");
        eventId = this.getIntent().getLongExtra("event_id", -1);
        isComplete = this.getIntent().getBooleanExtra("isComplete", false);

        synthesizedDate = DateHelper.parse(date, "dd.M.yyyy");

        // Key of the form's date field: "Mb" forms use "mb_date", every other form uses
        // "ftg_date". It is copied into a final local so the click lambda can capture it.
        String dateString = "ftg_date";
        if (formName.equals("Mb")) {
            dateString = "mb_date";
        }
        final String finalDateString = dateString;

        YToolbarTextButton saveBtn = new YToolbarTextButton(this);
        saveBtn.setCaption(Strings.get("save"));
        toolbar.addRightButton(saveBtn);
        saveBtn.setOnClickListener(view -> {

            Log.d(TAG, "next clicked");
            form.evaluate();
            JsonBody ss = new JsonBody(form.getValues());

            Log.d(TAG, "ss: got values: " + ss.toString());

            FormField dateField = form.getField(finalDateString);
            // If the form has a date field but it is blank, the current time is written in
            // timestamp format, so the parse below has a value to work on.
            if (dateField != null) {
                String value = dateField.value;
                if (value == null || value.isEmpty()) {
                    ss.put(finalDateString, DateHelper.formatAsTS(new Date()));
                }
            }

            // eventDate is null when the stored value does not parse. In that case the month-end
            // and duplicate checks are skipped, and a new event starts at the current time.
            Date eventDate = DateHelper.parseAsTS(ss.get(finalDateString).toString());
            if (eventDate != null) {
                Date startDate = eventDate;
                if (formName.equals("Mb")) {
                    // Mb events start 3500 seconds after the chosen timestamp, so 00:00:00 becomes
                    // 00:58:20. The same offset is used when saving, so this query matches the
                    // stored start of an earlier Mb event exactly.
                    startDate = DateHelper.addSeconds(eventDate, 3500);
                    // A monthly report must fall on the last day of a month. Otherwise a dialog is
                    // shown and nothing is saved.
                    if (!DateHelper.isLastDayOfMonth(eventDate)) {
                        Log.d(TAG, "Monthly report is not at the end of the month");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(Strings.get("error"));
                        builder.setMessage(Strings.get("error_not_month_end"));
                        builder.setPositiveButton(Strings.get("ok"), (dialog, which) -> dialog.cancel()
                        );
                        builder.show();
                        return;
                    }
                }

                try {
                    EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                    // Looks for at most one non-deleted event in this logbook with exactly the
                    // same start.
                    List<Event> events = eventDao.queryBuilder()
                            .where(
                                    EventDao.Properties.Start.eq(startDate),
                                    EventDao.Properties.Logbook_id.eq(lb_uid),
                                    EventDao.Properties.IsLocalDeleted.eq(false)
                            ).limit(1).list();
                    Log.d(TAG, "got old events: " + events.size());


                    // A match blocks the save only if it belongs to the same form and is not the
                    // event being edited. For a new event eventId is -1, so any matching event of
                    // this form blocks it.
                    if (!events.isEmpty() && events.get(0).value.equals(formName) && events.get(0).uid != eventId) {
                        Log.d(TAG, "old event with same date found");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(Strings.get("error"));
                        builder.setMessage(Strings.get("lzd_rheuma_already_exists"));
                        builder.setPositiveButton(Strings.get("ok"), (dialog, which) -> dialog.cancel()
                        );
                        builder.show();
                        return;
                    }

                } catch (Exception e) {
                    // A query failure is only logged. The save then goes ahead without the
                    // duplicate check.
                    Log.e(TAG, "cannot load event: " + e.getMessage());

                }
            }

            try {
                Log.d(TAG, "try to save event");
                AbstractDao dao = DBHolder.getInstance().getDefSession().getEventDao();

                // event is already set when it was loaded for editing or saved earlier on this
                // screen, so a second save reuses the same Event object instead of creating
                // another.
                if (event == null) {
                    event = new Event();
                    event.logbook_id = lb_uid;
                    // The start time falls back to now only for a new event with no parsed date.
                    // An existing event keeps its old start.
                    if (eventDate == null) {
                        event.start = new Date();
                    }
                }

                if (eventDate != null) {
                    if (formName.equals("Mb")) {
                        event.start = DateHelper.addSeconds(eventDate, 3500);
                    }
                    else {
                        event.start = eventDate;
                    }
                }

                LogbookSource logbookSource = ServiceLocator.getInstance().get(LogbookSource.class);
                Logbook lb = Logbook.loadLZDLogbook(lb_uid);

                event.value = formName;

                // The marker is added to the JSON before it is turned into the comment, so every
                // stored comment carries it.
                ss.put("formversion", "Monitoring");

                event.comment = ss.toString();

                // The finish time is always exactly one minute after the start.
                event.finish = DateHelper.addSeconds(event.start, 60);
                event.lastmod = new Date();
                // Marks the event for upload to the server.
                event.isLZDSyncRequired = true;

                // The completeness state is stored with the event, so incomplete forms are still
                // saved.
                if (form.isComplete()) {
                    event.typ = "complete";
                }
                else {
                    event.typ = "incomplete";
                }
                Log.d(TAG, "event id: " + event.logbook_id + " comment: " + event.comment);
                dao.save(event);
                // The saved uid replaces eventId, so the next duplicate check on this screen
                // treats this event as the one being edited.
                eventId = event.uid;

                // Paedexpert logbooks sync this single event directly. Other logbooks only
                // schedule a general events sync.
                if (lb.isPaedexpert()) {
                    logbookSource.syncLZDEvent(event);
                }
                else {
                    logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
                }

                AppMessageEvent msg = new AppMessageEvent("event_created");
                msg.type = "lb";

                AppMessageService ams = ServiceLocator.getInstance().get(AppMessageService.class);
                ams.post(msg);

                // The activity closes only for a complete form. An incomplete one stays open with
                // its errors marked and a dialog shown.
                if (form.isComplete()) {
                    finish();
                }
                else {
                    Log.d(TAG, "errors");
                    form.renderer.markErrors(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(Strings.get("lcv_form_incomplete"));
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }

            } catch (Exception e) {
                // Any failure while saving is logged and closes the activity, so the user does not
                // stay on a form that did not save.
                e.printStackTrace();
                Log.e(TAG, "error by saving: " + e.getMessage());
                finish();
            }
        });

        // load the form definition for the requested form
        String propFile = PreferenceStore.readFile(this, "forms/aie" + formName + ".xml");

        // For formName "Mb" the definition read above is forms/aieMb.xml.
        form = new Form2(propFile);
        form.renderer = new PALayoutRenderer();
        form.renderer.setRootView(root);

        // When editing an existing event, rendering waits until the logbook and event have loaded,
        // so the form can be filled with the stored answers first.
        if (eventId > 0) {
            AsyncTask.execute(() -> {
                // Without a logbook id nothing is loaded and refreshUI is never posted, so no form
                // view is added.
                if (lb_uid != null) {

                    logbook = Logbook.loadLZDLogbook(lb_uid);

                    if (eventId > 0) {
                        try {
                            event = DBHolder.getInstance().getDefSession().getEventDao().load(eventId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "cannot load event: " + e.getMessage());
                        }
                    }

                    // Views may only be changed on the main thread, so rendering is handed back to
                    // it.
                    runOnUiThread(this::refreshUI);

                }
            });
        }


        else {

            // New events need no data, so the empty form is rendered and shown right away.
            List<YLayout> layouts = form.renderer.renderForm(form, this);
            root.appendChild(layouts);

            attachLayoutListeners();

            addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Yoga layout is computed only once the window size is known, then applied to the Android
     * views.
     */
    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    /**
     * Recomputes the layout for the new size, for example after a rotation or a keyboard change.
     */
    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
        // Reads the JSON that onSaveInstanceState wrote under "saved_form_data".
        String formData = instanceState.getString("saved_form_data");
        if (formData != null) {
            restoreValuesFromJSon(formData);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        // The current form values are kept as a single JSON string, so they can be restored after
        // the activity is recreated.
        instanceState.putString("saved_form_data", new JsonBody(form.getValues()).toString());
        super.onSaveInstanceState(instanceState);
    }

    /**
     * Parses the JSON, casts each key and value to String (so the JSON must hold only string
     * values), puts them into the form and pushes them to the rendered fields.
     */
    private void restoreValuesFromJSon(String formData) {
        JsonBody ob = JsonBody.parse(formData);

        Map<String, String> values = FormValues.collect(ob.toMap(), (key, value) -> new FormValues.Pair((String) key, (String) value));

        form.setValues(values);
        form.renderer.applyFields(false, true);
    }

    /**
     * Runs on the main thread after the background load. It fills the form from the loaded event
     * and then renders and attaches it.
     */
    public void refreshUI() {

        Log.d(TAG, "lzd: refreshing UI");

        // If the logbook failed to load, the method returns before rendering, so no form view is
        // added.
        if (logbook == null) {
            return;
        }

        // The generic title stays only when there is no event or no parsed date. Otherwise it is
        // replaced by the date written out in German.
        toolbar.setTitle("Monitoring");
        if (event != null) {

            if (synthesizedDate != null) {
                toolbar.setTitle(DateHelper.format(synthesizedDate, "d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
                Log.d("date title", "from event");
            }

            // The date and value fields are set first. The stored comment, after the logbook's
            // component factory reformats it, is applied afterwards.
            form.setValue("date", DateHelper.format(event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            form.setValue("value", event.value);

            String comment = event.comment;
            comment = logbook.getComponentFactory().reformatEventMetadata(comment);
            restoreValuesFromJSon(comment);
        }

        List<YLayout> layouts = form.renderer.renderForm(form, this);
        root.appendChild(layouts);

        attachLayoutListeners();

        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    private YLayout createTopBar() {
        YLayout topBarHolder = new YLayout(this);
        topBarHolder.configure((YLayout n) -> {
            n.setPadding(YogaEdge.TOP, LayoutDimens.dp(1));
        });
        YLayout darkBar = new YLayout(this);
        darkBar.applyStyles(".darkBar");
        darkBar.configure((YLayout n) -> {
            n.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(15));
            n.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(15));
            n.setFlexDirection(YogaFlexDirection.ROW);
            n.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        });
        topBarHolder.appendChild(darkBar);

        TextLayout dateTitle = new TextLayout(this);
        dateTitle.applyStyles("label.header1.white");
        if (synthesizedDate != null) {
            dateTitle.setText2(DateHelper.format(synthesizedDate, "d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
            Log.d("date title", "from event");
        }
        else {
            dateTitle.setText2(DateHelper.format(new Date(), "d. MMMM yyyy", Locale.GERMAN, TimeZone.getDefault()));
            Log.d("date title", "from today");
        }
        darkBar.appendChild(dateTitle);

        TextLayout monitoringTitle = new TextLayout(this);
        monitoringTitle.applyStyles("label.header1.white");
        if (isComplete) {
            monitoringTitle.setText2("✓ Monitoring");
        } else {
            monitoringTitle.setText2("Monitoring");
        }
        darkBar.appendChild(monitoringTitle);

        return topBarHolder;
    }

    private int calculateScore(JsonBody ss) {
        int score = 0;
        int countNA = 0;
        for (String key : (Set<String>) ss.keySet()) {
            JsonBody elem = ss.get(key);
            elem.type = JsonBody.Type.VALUE;
            if (elem.toString() != null && elem.toString().equals("noanswer")) {
                countNA++;
            }
            try {
                score += Integer.parseInt(elem.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        if (countNA >=2) {
            score = -1;
        }
        Log.d(TAG, "totalScore in method: " + score);
        return score;
    }
}
