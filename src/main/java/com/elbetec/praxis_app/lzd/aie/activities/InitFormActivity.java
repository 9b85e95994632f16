/*
 * Shows a screening form loaded from a stored XML file and saves its answers as a logbook event.
 * With no positive event id, the form renders at once, and the screen closes if the logbook
 * already has a non-deleted "Screening" event. Otherwise the logbook and event load on a
 * background thread, and refreshUI fills in the stored values before rendering. The save button
 * checks that the form is complete, waits for the account subject, then writes a "first_form"
 * event and starts a sync. The current answers are kept across recreation as JSON under
 * "saved_form_data".
 */
package com.elbetec.praxis_app.lzd.aie.activities;

import common.ServiceLocator;
import common.Strings;
import mapping.FormValues;
import json.JsonBody;
import storage.PreferenceStore;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.YLayout;

import java.util.Date;

import io.reactivex.rxjava3.core.Observable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class InitFormActivity extends ToolbarActivity {
    protected final static String TAG = "aie:InitFormActivity";

    /**
     * Logbook id from the "logbook_id" extra; it keys the duplicate check, the logbook load and
     * new events.
     */
    private String lb_uid;
    /**
     * Becomes -1 when the "event_id" extra is missing; zero or less selects new-form mode, and a
     * positive value loads that event.
     */
    private long e_id;
    /**
     * Filled only by the background load in edit mode; refreshUI renders nothing while it is null.
     */
    private Logbook lb;
    /**
     * Stays null in new mode or if loading fails, so saving then creates a fresh event.
     */
    private Event event;

    /**
     * Built in onCreate before any save click or state callback can read it.
     */
    private Form2 frm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setInsets();

        this.lb_uid = this.getIntent().getStringExtra("logbook_id");
        this.e_id = this.getIntent().getLongExtra("event_id", -1);

        // after saving, start LZD_LogbookActivity
        final boolean isForceInit = this.getIntent().getBooleanExtra("isForceInit", false);

        // save button
        YToolbarTextButton btn = new YToolbarTextButton(this);
        btn.setCaption(Strings.get("save"));
        this.toolbar.addRightButton(btn);
        btn.setOnClickListener(v -> {
            Log.d(TAG, "next clicked");
            // evaluate runs first so that isComplete reflects the current input.
            this.frm.evaluate();
            if (this.frm.isComplete()) {
                // the event is saved once the account subject emits
                this.disposables.add(
                        ServiceLocator.getInstance().get(AccountSource.class)
                                .getSubject()
                                .onErrorResumeNext(e -> {
                                    Log.e(TAG, "error in AccountSource");
                                    return Observable.empty();
                                })
                                .subscribe(account -> {

                                    // Values are read when the account emits, not when the button
                                    // was pressed.
                                    JsonBody jb2 = new JsonBody(this.frm.getValues());
                                    Log.d(TAG, "ss: got values: " + jb2.toString());

                                    try {
                                        Log.d(TAG, "try to save event");
                                        EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                                        // A new event belongs to this logbook and starts now; an
                                        // edited event keeps its original start.
                                        if (null == this.event) {
                                            this.event = new Event();
                                            this.event.logbook_id = this.lb_uid;
                                            this.event.start = new Date();
                                        }
                                        LogbookSource lbSource = ServiceLocator.getInstance().get(LogbookSource.class);
                                        // The logbook is loaded here because this.lb is filled
                                        // only in edit mode.
                                        Logbook lb = Logbook.loadLZDLogbook(this.lb_uid);

                                        this.event.typ = "first_form";
                                        this.event.value = "Screening";
                                        this.event.ivalue = -1L;
                                        // The form version goes only into the stored JSON, not
                                        // into the form's values.
                                        jb2.put("formversion", this.frm.version);
                                        this.event.comment = jb2.toString();

                                        // The end time is always 60 seconds after the start, e.g.
                                        // a start at 10:00:00 gives 10:01:00.
                                        this.event.finish = DateHelper.addSeconds(this.event.start, 60);
                                        this.event.lastmod = new Date();

                                        // Marks the saved row as still needing a sync.
                                        this.event.isLZDSyncRequired = true;
                                        Log.d(TAG, "event id: " + this.event.logbook_id + " comment: " + this.event.comment);
                                        eventDao.save(this.event);
                                        // Paedexpert logbooks sync this event directly; all
                                        // others, or a missing logbook, schedule a general EVENTS
                                        // sync.
                                        if ((lb != null) && lb.isPaedexpert()) {
                                            lbSource.syncLZDEvent(this.event);
                                        } else {
                                            lbSource.scheduleSync(LogbookSource.Type.EVENTS);
                                        }
                                        AppMessageEvent msgEvent = new AppMessageEvent("event_created");
                                        msgEvent.type = "lb";
                                        ServiceLocator.getInstance().get(AppMessageService.class).post(msgEvent);
                                        // With isForceInit, the logbook screen opens after the
                                        // save, passing the same logbook id.
                                        if (isForceInit) {
                                            Intent intent = new Intent(this, LZD_LogbookActivity.class);
                                            intent.putExtra("logbook_id", this.lb_uid);
                                            this.startActivity(intent);
                                        }
                                        this.finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "error by saving: " + e.getMessage());
                                        this.finish();
                                    }
                                }, e -> Log.d(TAG,
                                        "some error in account listener: " + e.getMessage()),
                                        () -> Log.d(TAG, "account listener is disposed"))
                );
                // The activity finishes as soon as the subscription is registered; the save itself
                // runs later in the subscriber.
                this.finish();
            } else {
                Log.d(TAG, "errors");
                JsonBody jb2 = new JsonBody(this.frm.getValues());
                Log.d(TAG, "ss: got values: " + jb2.toString());
                // Highlights the fields that made the form incomplete before the dialog appears.
                this.frm.renderer.markErrors(false);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(Strings.get("ecz_form_incomplete"))
                        .setPositiveButton(2131887104, null).show();
            }
        });

        String formXml = PreferenceStore.readFile(this, "forms/aieScreening.xml");
        this.frm = new Form2(formXml);
        this.frm.renderer = new PALayoutRenderer();
        this.frm.renderer.setRootView(this.root);

        // Any id of zero or less takes the new-form path.
        if (this.e_id <= 0) {
            List<YLayout> formView = this.frm.renderer.renderForm(frm, this);

            this.root.appendChild(formView);
            this.attachLayoutListeners();
            this.addContentView(this.root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // check whether a screening event already exists
            Event event = null;
            try {
                // Looks for non-deleted events of this logbook whose value is "Screening"; only
                // the first match is used.
                List<Event> eventList = DBHolder.getInstance().getDefSession().getEventDao()
                        .queryBuilder().where(
                        EventDao.Properties.Logbook_id.eq(this.lb_uid),
                        EventDao.Properties.IsLocalDeleted.eq(false),
                        EventDao.Properties.Value.eq("Screening")
                ).list();

                if (!eventList.isEmpty()) {
                    // there is already a screening event
                    event = eventList.get(0);
                } else {
                    Log.d(TAG, "no first form event found");
                }
            } catch (Exception e) {
                // If the query fails, the check counts as finding nothing and the form stays open.
                Log.e(TAG, "got exception in get ScreeningEvent: " + e.getMessage());
                e.printStackTrace();
            }

            // An existing screening closes the screen with a toast, so new mode cannot create a
            // second one.
            if (null != event) {
                Toast.makeText(this, "Versuchen Sie es bitte erneut", Toast.LENGTH_LONG).show();
                this.finish();
            }

        } else {
            // Database loads run off the UI thread; the view is touched only through
            // runOnUiThread.
            AsyncTask.execute(() -> {
                // Without a logbook id, refreshUI is never called and no form is rendered.
                if (this.lb_uid != null) {
                    this.lb = Logbook.loadLZDLogbook(this.lb_uid);
                    if (this.e_id > 0) {
                        try {
                            this.event = (Event) DBHolder.getInstance().getDefSession()
                                    .getEventDao().load(this.e_id);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "cannot load event: " + e.getMessage());
                        }
                    }
                    this.runOnUiThread(this::refreshUI);
                }
            });
        }
    }

    public void refreshUI() {
        Log.d(TAG, "lzd: refreshing UI");
        if (this.lb == null)
            return;
        this.toolbar.setTitle(this.lb.name);

        if (this.event != null) {
            // The event start is shown as dd.MM.yyyy in the device's default time zone.
            this.frm.setValue("date", DateHelper.format(this.event.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            this.frm.setValue("value", this.event.value);
            // The stored comment JSON restores every saved field and can overwrite "date" or
            // "value" if it holds those keys.
            JsonBody cmtb = JsonBody.parse(this.event.comment);

            if ( null != cmtb ) {
                this.restoreValuesFromJSon(cmtb);
            }
        }

        // Rendering happens after the values are set, so the fields appear already filled.
        List<YLayout> formView = this.frm.renderer.renderForm(this.frm, this);
        this.root.appendChild(formView);
        this.attachLayoutListeners();
        this.addContentView(this.root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The layout tree must be measured and applied on the first pass and on every size change.
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        this.root.calculateLayout(width, height);
        this.root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The values saved in onSaveInstanceState are written back into the form after recreation.
        String json = savedInstanceState.getString("saved_form_data");
        Log.d(TAG, "got saved state: " + json);
        if (null != json) {
            this.restoreValuesFromJSon(JsonBody.parse(json));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every current form value is stored as one JSON string.
        String jsonStr = (new JsonBody(this.frm.getValues())).toString();
        outState.putString("saved_form_data", jsonStr);
        super.onSaveInstanceState(outState);
    }

    private void restoreValuesFromJSon(JsonBody jb) {
        // Each key and value is cast to String, so a non-string value in the JSON throws
        // ClassCastException.
        Map<String, String> map = FormValues.collect(jb.toMap(), (k, v) -> new FormValues.Pair((String) k, (String) v));
        this.frm.setValues(map);
        // Pushes the new values into the fields that are already rendered.
        this.frm.renderer.applyFields(false, true);
    }
}
