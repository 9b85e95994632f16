/*
 * Lists the entries of one sleep diary day through EventsAdapter, which onResume and delete()
 * reload for the logbook and day read from the intent. Tapping an entry row opens AddEventActivity
 * on that entry; a long tap asks for confirmation, then flags the entry as locally deleted and
 * schedules a sync. Rows that are not EventListInfo ignore both gestures.
 */
package com.elbetec.praxis_app.lzd.schlaf.activities;

import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.schlaf.EventListInfo;
import com.elbetec.praxis_app.lzd.schlaf.EventsAdapter;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.YLayout;

import java.util.Date;

/**
 * The entries of one day of a sleep diary (extras logbook_id and day, yyyyMMdd): a tap edits one, a
 * long tap deletes it.
 */
public class DayListActivity extends ToolbarActivity {

    private final EventsAdapter adapter = new EventsAdapter();
    private Logbook logbook;
    private Date day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logbook = Logbook.loadLZDLogbook(getIntent().getStringExtra("logbook_id"));
        // The day must be given as yyyyMMdd; a missing or unparsable day closes the screen, just
        // as a missing logbook does.
        day = DateHelper.parse(getIntent().getStringExtra("day"), "yyyyMMdd");
        if (logbook == null || day == null) {
            finish();
            return;
        }
        toolbar.setTitle(DateHelper.format(day, "dd.MM.yyyy"));

        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // A transparent cache hint and an empty StateListDrawable selector stop the list from
        // drawing its own backgrounds while scrolling or when a row is pressed.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new StateListDrawable());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            if (info instanceof EventListInfo) {
                // Passes only the id; AddEventActivity loads the entry itself and edits it in
                // place.
                startActivity(new Intent(this, AddEventActivity.class).putExtra("logbook_id", logbook.uid)
                        .putExtra("event_id", ((EventListInfo) info).event_id));
            }
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            // Returning false for other rows leaves the long press unconsumed; returning true
            // below marks it handled, so no tap follows.
            if (!(info instanceof EventListInfo)) {
                return false;
            }
            new AlertDialog.Builder(this)
                    .setMessage(Strings.get("lzd_delete_event"))
                    .setNegativeButton(Strings.get("no"), null)
                    .setPositiveButton(Strings.get("yes"), (dialog, which) -> delete(((EventListInfo) info).event_id))
                    .show();
            return true;
        });
        YLayout listLayout = new YLayout(listView);
        listLayout.setFlex(1f);
        root.appendChild(listLayout);

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Marks the entry deleted; the sync deletes it on the backend. */
    private void delete(Long eventId) {
        EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
        Event event = dao.load(eventId);
        // The entry stays in the database and is only flagged; lastmod records when that happened.
        event.isLocalDeleted = true;
        event.lastmod = new Date();
        dao.save(event);
        ServiceLocator.getInstance().get(LogbookSource.class).scheduleSync(LogbookSource.Type.EVENTS);
        // Reloads so that the list reflects the change at once.
        adapter.reload(logbook, day);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may have called finish without a logbook, and this check skips the reload then;
        // reloading here also shows changes saved in AddEventActivity when the user returns.
        if (logbook != null) {
            adapter.reload(logbook, day);
        }
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Recomputes the Yoga tree for the new size and applies it to the views.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
