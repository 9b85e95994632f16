/*
 * Shows and saves the form for one sleep diary entry. onCreate loads the logbook and either the
 * entry named by event_id or a new one, reads that entry's stored remark and helps into comment,
 * and builds the fields. showEnd hides the end field for phases 0 and 4 and runs again each time
 * the phase changes. save() validates the form, merges the fields back into comment and the entry,
 * stores the entry flagged for LZD sync, schedules a sync and closes the screen. The Yoga layout
 * of root is recalculated on the first layout pass, on each size change, and after showEnd once
 * the view has been measured.
 */
package com.elbetec.praxis_app.lzd.schlaf.activities;

import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.RadioControl;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.CustomValidator;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.layout.YLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Adds an entry to a sleep diary (extra logbook_id), or edits one (extra event_id): its phase, its
 * begin and end (put to bed and eating have only a time), the calming helps and a remark.
 */
public class AddEventActivity extends ToolbarActivity {

    /** The calming helps an entry can name; the LZD gets them as indexes into this list. */
    public static final List<String> helpSource = Arrays.asList("Tragen", "Schaukeln", "Schnuller", "Stillen", "Flasche", "Singen", "Spazierfahrt");

    /**
     * Holds every field; validation and values are read from it by field name.
     */
    private final Form form = new Form();
    private Logbook logbook;
    private Event event;
    /** The entry's remark and helps, in the form the screens read. */
    private JSONObject comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a loadable logbook nothing can be saved, so the screen closes at once.
        logbook = Logbook.loadLZDLogbook(getIntent().getStringExtra("logbook_id"));
        if (logbook == null) {
            finish();
            return;
        }
        // An id of 0 counts as no entry, so a new Event is edited and save() inserts it.
        long eventId = getIntent().getLongExtra("event_id", 0);
        event = eventId > 0 ? DBHolder.getInstance().getDefSession().getEventDao().load(eventId) : new Event();
        // Must run after logbook is set, because comment() uses the logbook's component factory.
        comment = comment(event);

        toolbar.setTitle(Strings.get("lzd_type_schlaf"));
        YToolbarTextButton saveButton = new YToolbarTextButton(this);
        saveButton.setCaption(Strings.get("save"));
        saveButton.setOnClickListener(v -> save());
        toolbar.addRightButton(saveButton);

        // The stored typ is "schlaf_" plus the phase, so "schlaf_3" preselects "3"; an entry with
        // an empty typ starts at "1".
        RadioField phase = new RadioField("phase", event.typ.isEmpty() ? "1" : event.typ.replace("schlaf_", ""), true);
        phase.translateFormat = "lzd_schlaf_#1#";
        form.addField(phase.addSource(Arrays.asList("0", "1", "2", "3", "4")).setCaption(Strings.get("lzd_schlaf_phase")));
        form.addField(new DateTimeField("begin", null).setCaption(Strings.get("lzd_schlaf_begin")));
        // The end is checked against begin only for phases that have a span; the returned key
        // names the error that save() shows.
        form.addField(new DateTimeField("end", null).setCaption(Strings.get("lzd_schlaf_end"))
                .addValidator(new CustomValidator((field, frm) -> hasSpan(frm.getValue("phase"))
                        && ((DateTimeField) field).getDate().before(((DateTimeField) frm.getField("begin")).getDate()) ? "lzd_schlaf_end_before_begin" : null)));
        form.addField(new CaptionField("lzd_schlaf_help"));
        // Gives the array's JSON text, or "null" when there is none; each help is looked up as a
        // quoted name, so ["Stillen"] ticks Stillen only, and a name contained in another name
        // does not match.
        String helps = String.valueOf(comment.optJSONArray("help"));
        for (String help : helpSource) {
            form.addField(new CheckboxField(help, helps.contains(JSONObject.quote(help))).setCaption(help));
        }
        // Prefilled with the stored remark, or with empty text when the object has none.
        form.addField(new StringField("comment", comment.optString("comment")).setCaption(Strings.get("lzd_schlaf_comment")));
        ((DateTimeField) form.getField("begin")).setDate(event.start, false);
        ((DateTimeField) form.getField("end")).setDate(event.finish, false);

        ScrollView scrollView = new ScrollView(this);
        YLayout scroll = new YLayout(scrollView);
        root.appendChild(scroll);
        scroll.setFlex(1);
        scroll.setOverflow(YogaOverflow.SCROLL);
        scroll.appendChild(form.createYlayouts(this));
        // Sets the end row for the starting phase before the first layout; the subscription below
        // repeats this on each phase change.
        showEnd();
        ((RadioControl) phase.control).changedFieldsObservable.subscribe(caption -> showEnd());

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Yoga computes positions only when asked: root is laid out for the window size and then
     * applied to the views, here and on every size change.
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

    /** Sleeping, whining and crying last from begin to end; the other phases happen at a time. */
    private static boolean hasSpan(String phase) {
        // Phases 0 and 4 are points in time; every other value, 1 to 3, has an end.
        return !phase.equals("0") && !phase.equals("4");
    }

    /** Shows the end row only for the phases whose end is saved. */
    private void showEnd() {
        form.getField("end").control.getLayout().setDisplay(hasSpan(form.getValue("phase")) ? YogaDisplay.FLEX : YogaDisplay.NONE);
        // Before the first layout pass the parent has no width, so recalculation waits for
        // onFirstLayoutPass; after that it happens here, so the shown or hidden row takes effect
        // at once.
        View parent = (View) root.view.getParent();
        if (parent != null && parent.getWidth() > 0) {
            root.calculateLayout(parent.getWidth(), parent.getHeight());
            root.apply();
        }
    }

    /** Reads the entry's stored remark and helps; an empty object when it has none. */
    private JSONObject comment(Event event) {
        try {
            // The factory turns the stored text into the JSON form the screens read; any text that
            // still fails to parse gives an empty object, so the later put calls always have an
            // object.
            return new JSONObject(logbook.getComponentFactory().reformatEventMetadata(event.comment));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void save() {
        form.validate();
        // On failure only the first error is shown, translated from its key, and nothing is
        // stored.
        if (!form.isValid()) {
            new AlertDialog.Builder(this).setTitle(Strings.get("error")).setMessage(Strings.get(form.getFirstError().message))
                    .setPositiveButton(Strings.get("ok"), null).show();
            return;
        }
        String phase = form.getValue("phase");
        try {
            // Writes into the object read at start, so keys other than comment and help are kept.
            comment.put("comment", form.getValue("comment"));
            // Helps are stored by name in helpSource order: ticking Singen and Tragen gives
            // ["Tragen","Singen"].
            JSONArray helps = new JSONArray();
            for (String help : helpSource) {
                if (form.getValue(help).equals("true")) {
                    helps.put(help);
                }
            }
            comment.put("help", helps);
        } catch (JSONException e) {
            // JSONObject.put throws only for a null name or a non-finite number, and neither
            // occurs here, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
        event.logbook_id = logbook.uid;
        // typ keeps the prefixed phase that onCreate strips again; value holds the bare phase.
        event.typ = "schlaf_" + phase;
        event.value = phase;
        event.start = ((DateTimeField) form.getField("begin")).getDate();
        // Point phases store a finish equal to the start and ignore the hidden end field.
        event.finish = hasSpan(phase) ? ((DateTimeField) form.getField("end")).getDate() : event.start;
        event.comment = comment.toString();
        event.lastmod = new Date();
        // Flags the entry for the next LZD upload; lastmod records when it changed.
        event.isLZDSyncRequired = true;
        EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
        dao.save(event);
        // The sync is only scheduled; the screen closes without waiting for it.
        ServiceLocator.getInstance().get(LogbookSource.class).scheduleSync(LogbookSource.Type.EVENTS);
        finish();
    }
}
