/*
 * Builds the report diary's start view: a top bar whose buttons open the help screen or a new
 * daily (Tb) or monthly (Mb) report, and a list that refresh() fills from the logbook's entries
 * that are not locally deleted. refresh() takes the screening entry out of date order and puts it
 * first, adding an unsaved placeholder when none exists. A tapped row hands its entry to open(),
 * which picks the form screen. The adapter is shared state: onAttachToLayout binds it to the list
 * and refresh() replaces its items, so rows set before or after binding both show.
 */
package com.elbetec.praxis_app.lzd.aie;

import common.Strings;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.aie.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.aie.activities.ExplainActivity;
import com.elbetec.praxis_app.lzd.aie.activities.InitFormActivity;
import com.elbetec.praxis_app.lzd.aie.ui.EventCell;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.IconNode;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.LayoutView;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Start view of the report diary: a bar with the help page and a new daily or monthly report, and
 * the entries, newest first, under the screening form; a row opens its form.
 */
public class ListView extends LZD_View {

    /** One entry: its day, its form and whether it is complete. */
    class EntryListInfo extends ListInfo {
        /**
         * The entry this row shows and opens; for the screening placeholder its uid is null.
         */
        final Event event;

        EntryListInfo(Event event) {
            this.event = event;
            type = "aie_entry";
        }

        @Override
        public View createView(ViewGroup parent) {
            return new EventCell(parent.getContext());
        }

        /**
         * A row without uid is the unsaved screening placeholder, so it shows no date; an entry
         * counts as complete unless its typ is exactly "incomplete".
         */
        @Override
        public void setupView(View view) {
            ((EventCell) view).setData(event.uid == null ? "" : DateHelper.format(event.start, "dd.MM.yyyy"), event.value, !event.typ.equals("incomplete"));
        }
    }

    private final ListAdapter adapter = new ListAdapter();

    public ListView(Logbook logbook, LZD_LogbookActivity activity) {
        super(logbook, activity);
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();
        layout.setFlex(1);

        LayoutView darkBar = new LayoutView(getContext());
        YLayout bar = darkBar.getLayout();
        layout.appendChild(bar);
        bar.applyStyles(".darkBar");
        bar.setFlexDirection(YogaFlexDirection.ROW);
        bar.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(10));
        bar.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(5));
        // Help button; a tap opens the explanation screen.
        button(bar, "\uE88F", "label.icon.bigIcon.white").setOnClickListener(v ->
                getLogbookActivity().startActivity(new Intent(getLogbookActivity(), ExplainActivity.class)));
        YLayout space = new YLayout();
        bar.appendChild(space);
        space.setFlex(1);
        // One button per report form: "Tb" gets the caption "TB +", and a tap opens that form with
        // no entry, so a new report is created.
        for (String form : new String[]{"Tb", "Mb"}) {
            button(bar, form.toUpperCase() + " +", "label.white.bold").setOnClickListener(v -> open(form, null));
        }

        android.widget.ListView list = new android.widget.ListView(getContext());
        list.setDivider(null);
        list.setAdapter(adapter);
        // Only entry rows react; a row's value is the form name it opens, and the placeholder's
        // null uid becomes a null entry, so open() starts a new screening.
        list.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            if (info instanceof EntryListInfo) {
                Event event = ((EntryListInfo) info).event;
                open(event.value, event.uid == null ? null : event);
            }
        });
        YLayout listPane = new YLayout(list);
        layout.appendChild(listPane);
        listPane.setFlex(1);
    }

    /**
     * Adds an icon button with the given caption and caption style and a horizontal margin to the
     * bar; callers attach the click listener.
     */
    private IconNode button(YLayout bar, String caption, String style) {
        IconNode button = new IconNode(getContext());
        bar.appendChild(button.getLayout());
        button.setCaption(caption);
        button.applyCaptionStyles(style);
        button.getLayout().setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(6));
        return button;
    }

    /** Opens an entry's form, or a new one without an entry: the screening has its own screen. */
    private void open(String form, Event event) {
        // Only the form named "Screening" goes to InitFormActivity; every other name, such as "Tb"
        // or "Mb", goes to AddEventActivity, which gets it as formName.
        Intent intent = new Intent(getLogbookActivity(), form.equals("Screening") ? InitFormActivity.class : AddEventActivity.class)
                .putExtra("logbook_id", getLogbook().uid).putExtra("formName", form);
        // Extras for an existing entry: its id, whether it is complete, and its start day as
        // d.M.yyyy, without the zero padding the rows use.
        if (event != null) {
            intent.putExtra("event_id", event.uid).putExtra("isComplete", !event.typ.equals("incomplete"))
                    .putExtra("eventDate", DateHelper.format(event.start, "d.M.yyyy"));
        }
        getLogbookActivity().startActivity(intent);
    }

    @Override
    public void refresh() {
        // Sorting by start descending puts the newest entries first; entries flagged as locally
        // deleted are left out.
        List<Event> events = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(getLogbook().uid), EventDao.Properties.IsLocalDeleted.eq(false))
                .orderDesc(EventDao.Properties.Start).list();
        List<ListInfo> rows = new ArrayList<>();
        Event screening = null;
        for (Event event : events) {
            // The screening stays out of the dated rows; if several exist, the last one seen,
            // which is the one with the earliest start, is kept.
            if (event.value.equals("Screening")) {
                screening = event;
            } else {
                rows.add(new EntryListInfo(event));
            }
        }
        // With no saved screening, a placeholder without uid and marked incomplete stands in, so
        // the user can start it.
        if (screening == null) {
            screening = new Event();
            screening.value = "Screening";
            screening.typ = "incomplete";
        }
        // Index 0 keeps the screening above every dated row.
        rows.add(0, new EntryListInfo(screening));
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
    }
}
