/*
 * Shows the events of one logbook in two switchable panes: a list grouped by day, and a bar graph
 * of one week with buttons to step back or forward seven days. `onAttachToLayout` builds the
 * toolbar, both panes and the graph, subscribes to logbook-change messages and then applies the
 * current pane, so it must run before `changePane`, `refresh` or `restoreState` touch the panes.
 * `state` picks the visible pane. `currentGraphDate` picks the graphed week, and `refresh` reloads
 * data only for the pane that is visible. Events can also be exported as a semicolon-separated CSV
 * file, and the pane and week are kept through `saveState`/`restoreState` as a small JSON string.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import com.opencsv.CSVWriter;

import common.ActionContext;
import common.Strings;
import common.ServiceLocator;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.schlaf.activities.DayListActivity;
import com.elbetec.praxis_app.lzd.schlaf.ui.BarsGraphView;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.IconNode;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.LayoutView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class ListView extends LZD_View {
    private static final String TAG = "logbook.Startview";

    private final static int PICK_CSV_FILE_REQUEST = 2;

    private IconNode buttonList;
    private IconNode buttonBar;
    private IconNode buttonInfo;
    private IconNode buttonExport;

    private TextLayout bbarLbl;

    private DayEventAdapter eventsAdapter;

    private YLayout listPane;
    private YLayout graphPane;

    private BarsGraphView graphView;

    /**
     * Only 0 selects the list. Any other value, including one read back by `restoreState`, shows
     * the graph.
     */
    public int state = 0; // 0: list, 1: graph

    /**
     * Holds the message subscription made in `onAttachToLayout` so that detaching can dispose it.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Any moment inside the week to graph. `updateGraph` derives the week bounds from it, and the
     * arrow buttons move it in steps of seven days.
     */
    private Date currentGraphDate = new Date();

    private int userChoice = -1;

    public ListView(Logbook logbook, LZD_LogbookActivity activity) {
        super(logbook, activity);
    }

    /**
     * A null argument, or any view that is neither pane button, leaves `state` as it is and only
     * reapplies it. Both the end of `onAttachToLayout` and `restoreState` rely on this.
     */
    private void changePane(View clickedButton) {
        if (clickedButton == buttonList) {
            Log.d(TAG, "b1 clicked!");

            state = 0;
        }

        if (clickedButton == buttonBar) {
            Log.d(TAG, "b2 clicked");

            state = 1;
        }

        // apply state
        if (state == 0) {
            listPane.setDisplay(YogaDisplay.FLEX);
            graphPane.setDisplay(YogaDisplay.NONE);
        } else {
            listPane.setDisplay(YogaDisplay.NONE);
            graphPane.setDisplay(YogaDisplay.FLEX);
        }

        // Reloads after the switch so the pane just shown gets current data. The hidden pane is
        // not reloaded.
        refresh();

        // The display change takes effect only after the parent recomputes its children's layout.
        // Without a parent this step is skipped.
        YLayout yParent = getLayout().getParent();
        if (yParent != null) {
            yParent.applyToChildren();
        }
    }

    /**
     * Takes the Monday that `DateHelper.nearestMonday` gives for the time-cleared
     * `currentGraphDate` as the first day. It updates the week label, loads that week's events and
     * redraws the graph.
     */
    private void updateGraph() {
        Date gwd_begin = DateHelper.nearestMonday(DateHelper.clearTime(currentGraphDate, TimeZone.getDefault()));
        // The end is begin + 7 days - 1 s, i.e. 23:59:59 on the sixth day after the Monday. The
        // inclusive ge/le query therefore never picks up an event starting at the next Monday's
        // midnight.
        Date gwd_end = DateHelper.addSeconds(DateHelper.addDays(gwd_begin, 7), -1);

        Log.d(TAG, "grp: events begin: " + gwd_begin + " and end: " + gwd_end);

        String sWhat;

        // Compares only the month numbers of both ends. In the same month the month is written
        // once, e.g. "3. - 9. <month> <year>". Otherwise both ends carry a month, e.g. "28.
        // <month> - 5. <month> <year>".
        if (
                DateHelper.format(gwd_begin, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault())
                        .equals(DateHelper.format(gwd_end, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()))
        ) {
            sWhat = DateHelper.format(gwd_begin, "d. - ", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        } else {
            sWhat = DateHelper.format(gwd_begin, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        }

        bbarLbl.setText2(sWhat + DateHelper.format(gwd_end, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault()));

        // Set before the events and the invalidate, so the next draw uses the new week.
        graphView.start_day = gwd_begin;

        // Stays empty when there is no logbook or the query throws, so the graph is cleared rather
        // than left showing the previous week.
        List<Event> events = new ArrayList<>();

        try {
            org.greenrobot.greendao.AbstractDao<Event, Long> eventDao = DBHolder.getInstance().getDefSession().getEventDao();

            Logbook lb = logbook.get();

            // Selects this logbook's events that are not marked locally deleted and whose start
            // lies in the week, in ascending start order.
            if (lb != null) {
                events = eventDao
                        .queryBuilder()
                        .where(
                            EventDao.Properties.Logbook_id.eq(lb.uid),
                            EventDao.Properties.IsLocalDeleted.eq(false),
                            EventDao.Properties.Start.ge(gwd_begin),
                            EventDao.Properties.Start.le(gwd_end)
                        )
                        .orderAsc(EventDao.Properties.Start)
                        .list();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "got " + events.size() + "events");
        graphView.events = events;

        // Requests a redraw with the new `start_day` and events.
        graphView.invalidate();
    }

    @Override
    protected ActionContext getCsvParcel(List<Event> data) {
        String date = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        Patient patient = getLogbook().getPatient();
        String fileName = "Schlaf_" + patient.firstName + "_" + patient.lastName + "_" + date + ".csv";
        // Sorts the caller's list in place, so the rows come out in start order.
        data.sort(Comparator.comparing(Event::getStart));

        try {
            File outputFile = new File(getLogbookActivity().getExternalFilesDir(null), fileName);
            CSVWriter writer = Utils.createCSVWriter(outputFile, ';');
            String[] line = {"Datum", "Art", "Beginn", "Ende", "Dauer", "Beruhigungshilfen", "Bemerkungen"};
            writer.writeNext(line);
            String help;
            for (Event event: data ) {
                line = new String[7];
                // Date and time are formatted in the default locale and time zone.
                line[0] = new SimpleDateFormat("yyyy.MM.dd").format(event.getStart());
                line[1] = Strings.get("lzd_" + event.getTyp());
                line[2] = new SimpleDateFormat("HH:mm").format(event.getStart());
                // These two types get an empty end and duration. Every other type needs a non-null
                // finish.
                if(event.getTyp().equals("schlaf_0") || event.getTyp().equals("schlaf_4")) {
                    line[3] = "";
                    line[4] = "";
                } else {
                    line[3] = new SimpleDateFormat("HH:mm").format(event.getFinish());
                    // Duration is whole minutes as hours:minutes. For example, 22:15 to 06:45 the
                    // next day is 510 min, giving "08:30". `abs` keeps a finish before the start
                    // positive, seconds are dropped, and hours are not capped, so 26 h gives
                    // "26:00".
                    long diff = event.getFinish().getTime() - event.getStart().getTime();
                    diff = Math.abs(diff);
                    long diffHours = TimeUnit.MILLISECONDS.toMinutes(diff) / 60;
                    long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff) % 60;
                    line[4] = String.format("%02d:%02d", diffHours, diffMinutes);
                }
                String comment = "";
                // The event comment is a JSON object with optional "comment" and "help" keys. An
                // empty comment leaves both columns empty.
                if (!TextUtils.isEmpty(event.getComment())) {
                    try {
                        JSONObject jsonObject = new JSONObject(event.getComment());
                        if (jsonObject.has("comment"))
                            comment = jsonObject.getString("comment");

                        help = "";
                        if (jsonObject.has("help")) {
                            // Flattens the help array by stripping brackets, quotes and
                            // backslashes from its JSON text, so ["a","b"] becomes a,b.
                            help = jsonObject.getJSONArray("help").toString().replaceAll("[\\[\\]\"\\\\]", "");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A single unparsable comment ends the whole export with ERROR and the
                        // parser's message.
                        return new ActionContext(e.getMessage(), ActionContext.ResultStatus.ERROR);
                    }
                } else {
                    help = "";
                }

                line[5] = help;

                line[6] = comment;
                writer.writeNext(line);
            }
            // Closed before copying, so the copy sees every written row.
            writer.close();

            // copy to Downloads directory
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Utils.saveToDownloadsWithMediaStore(outputFile, getLogbookActivity().getContentResolver(), "text/csv");
            } else {
                Utils.saveToDownloadsWithFile(outputFile);
            }

            ActionContext resultTarget = new ActionContext(
                    "diary_export_csv_file",
                    ActionContext.ResultStatus.SUCCESS
            );
            resultTarget.put("csv_file", outputFile);

            return resultTarget;
        } catch (IOException e) {
            e.printStackTrace();
            return new ActionContext(e.getMessage(), ActionContext.ResultStatus.ERROR);
        }
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // Lets this view fill the space its parent gives it.
        layout.setFlex(1);

        YLayout rootNode = new YLayout();
        rootNode.setFlex(1);
        rootNode.setFlexDirection(YogaFlexDirection.COLUMN);
        rootNode.setAlignItems(YogaAlign.STRETCH);

        YLayout l, l2, b1;

        LayoutView darkBar = new LayoutView(getContext());
        l = darkBar.getLayout();
        layout.appendChild(l);
        l.applyStyles(".darkBar");
        l.setFlexDirection(YogaFlexDirection.ROW);
        l.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(10));
        l.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(5));

        buttonList = new IconNode(getContext());
        l2 = buttonList.getLayout();
        darkBar.getLayout().appendChild(l2);
        buttonList.setCaption("\uE80D");
        buttonList.applyCaptionStyles("label.iconCamera.bigIcon.white");
        // Both pane buttons share one handler, and `changePane` tells them apart by identity.
        buttonList.setOnClickListener((clickedButton) -> changePane(clickedButton));

        buttonBar = new IconNode(getContext());
        l2 = buttonBar.getLayout();
        darkBar.getLayout().appendChild(l2);
        buttonBar.setCaption("\uE815");
        buttonBar.applyCaptionStyles("label.iconCamera.bigIcon.white");
        buttonBar.setOnClickListener((clickedButton) -> changePane(clickedButton));

        buttonInfo = new IconNode(getContext());
        l2 = buttonInfo.getLayout();
        darkBar.getLayout().appendChild(l2);
        buttonInfo.setCaption("\uE88F");
        buttonInfo.applyCaptionStyles("label.icon.bigIcon.white");
        buttonInfo.setOnClickListener((clickedButton) -> {
            getLogbookActivity().startActivity(new Intent(getLogbookActivity(), TextViewActivity.class).putExtra("view_url", "lzd_schlaf_info"));
        });

        buttonExport = new IconNode(getContext());
        l2 = buttonExport.getLayout();
        darkBar.getLayout().appendChild(l2);
        buttonExport.setCaption("\uF090");
        buttonExport.applyCaptionStyles("label.icon.bigIcon.white");
        buttonExport.setOnClickListener((clickedButton) -> exportDiaryToCsv());

        // The flexible empty node takes up the remaining width, pushing the add button to the end
        // of the row.
        b1 = new YLayout();
        darkBar.getLayout().appendChild(b1);
        b1.setFlex(1);

        IconNode buttonAdd = new IconNode(getContext());
        l2 = buttonAdd.getLayout();
        darkBar.getLayout().appendChild(l2);
        buttonAdd.setCaption("\uE148");
        buttonAdd.applyCaptionStyles("label.icon.bigIcon.white");
        // Opens the add screen for this logbook, identified by its uid.
        buttonAdd.setOnClickListener((clickedButton) -> {
            Intent addEventActivityIntent = new Intent(getLogbookActivity(), AddEventActivity.class);
            addEventActivityIntent.putExtra("logbook_id", getLogbook().uid);
            getLogbookActivity().startActivity(addEventActivityIntent);
        });

        // Fully qualified because this class is itself named `ListView`.
        android.widget.ListView androidLV = new android.widget.ListView(getContext());
        // No divider, transparent cache hint and an empty selector, so rows get no separator and
        // no pressed highlight.
        androidLV.setDivider(null);
        androidLV.setDividerHeight(0);
        androidLV.setCacheColorHint(0);

        StateListDrawable s = new StateListDrawable();
        androidLV.setSelector(s);

        listPane = new YLayout(androidLV);
        layout.appendChild(listPane);
        listPane.setFlex(1);

        eventsAdapter = new DayEventAdapter();
        androidLV.setAdapter(eventsAdapter);
        // Only rows that are `DayListInfo` open the day screen, with the logbook uid and that
        // row's date. Clicks on other rows do nothing.
        androidLV.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo itm = eventsAdapter.getListItem(position);

            if (itm instanceof DayListInfo) {
                DayListInfo dli = (DayListInfo)itm;

                if (dli != null) {
                    Intent dayListIntent = new Intent(getLogbookActivity(), DayListActivity.class);
                    dayListIntent.putExtra("logbook_id", getLogbook().uid);
                    dayListIntent.putExtra("day", dli.date);
                    getLogbookActivity().startActivity(dayListIntent);
                }
            }
        });

        ScrollView sv = new ScrollView(getContext());

        graphPane = new YLayout(sv);
        layout.appendChild(graphPane);
        graphPane.setFlex(1);
        graphPane.setOverflow(YogaOverflow.SCROLL);
        // Hidden at first, and `changePane(null)` below sets the real display from `state`.
        graphPane.setDisplay(YogaDisplay.NONE);

        YLayout graphRootNode = new YLayout(getContext());
        graphPane.appendChild(graphRootNode);
        graphRootNode.setFlexDirection(YogaFlexDirection.COLUMN);
        graphRootNode.setAlignItems(YogaAlign.STRETCH);
        graphRootNode.view.setBackgroundColor(Color.WHITE);

        YLayout bbar = new YLayout();
        graphRootNode.appendChild(bbar);
        YLayout b3, b4;
        bbar.setFlexDirection(YogaFlexDirection.ROW);
        bbar.setAlignItems(YogaAlign.CENTER);
        bbar.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(5));
        bbar.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(11));

        IconNode ib3 = new IconNode(getContext());
        b3 = new YLayout(ib3);
        bbar.appendChild(b3);
        ib3.setCaption("\uE314");
        // Moves the graphed week back by seven days. `updateGraph` recomputes the label and
        // reloads the events.
        ib3.setOnClickListener((clickedButton) -> {
            currentGraphDate = DateHelper.addDays(currentGraphDate, -7);
            updateGraph();
        });


        bbarLbl = new TextLayout(getContext());
        bbar.appendChild(bbarLbl);
        bbarLbl.applyStyles("label.colored.centered");
        bbarLbl.setFlex(1);

        IconNode ib4 = new IconNode(getContext());
        b4 = new YLayout(ib4);
        bbar.appendChild(b4);
        ib4.setCaption("\uE315");
        // Moves the graphed week forward by seven days, the mirror of the back button.
        ib4.setOnClickListener((clickedButton) -> {
            currentGraphDate = DateHelper.addDays(currentGraphDate, 7);
            updateGraph();
        });

        // A hairline dark line between the week bar and the graph, followed by a padded spacer
        // node.
        YLayout gdl = new YLayout(getContext());
        graphRootNode.appendChild(gdl);
        gdl.applyStyles(".darkLine");
        gdl.setHeight(LayoutDimens.hairline());

        gdl = new YLayout(getContext());
        graphRootNode.appendChild(gdl);
        gdl.setPadding(YogaEdge.TOP, LayoutDimens.dp(17));
        gdl.setPadding(YogaEdge.LEFT, LayoutDimens.dp(10));
        gdl.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(17));

        graphView = new BarsGraphView(getContext());
        gdl = new YLayout(graphView);
        graphRootNode.appendChild(gdl);
        gdl.setHeight(LayoutDimens.dp(250));

        // When an "lb_changed" message of type "lb" arrives, the visible pane reloads on the main
        // thread. The subscription is kept in compositeDisposable until the view is detached.
        Disposable d = ServiceLocator
                .getInstance()
                .get(AppMessageService.class)
                .getSubject()
                .filter((msg) -> msg.message.equals("lb_changed") && msg.type.equals("lb"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (msg) -> {
                            refresh();
                        },
                        (e) -> {
                            Log.e(TAG, "got error in schlaf listview: " + e.getMessage());
                            e.printStackTrace();
                        },
                        () -> Log.d(TAG, "lb_changed handler finished")
                );

        // Kept here so `onDetachedFromWindow` can dispose it.
        compositeDisposable.add(d);

        // Applies the current `state` to the panes and loads the data.
        changePane(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // `clear()` disposes the held subscriptions but leaves the container usable, so a later
        // `onAttachToLayout` can add a new one.
        super.onDetachedFromWindow();
        // the view is dropped (a reload makes a new one, or the screen ends), and so is its subscription
        compositeDisposable.clear();
    }

    @Override
    public void refresh() {
        if (state == 0) {
            eventsAdapter.reload(getLogbook());
        } else {
            updateGraph();
        }
    }

    @Override
    public void restoreState(String state) {
        super.restoreState(state);

        if (state != null) {
            try {
                JSONObject obj = new JSONObject(state);

                this.state = obj.getInt("pane_state");
                // The saved date has second precision, so milliseconds are lost in a save/restore
                // round trip.
                this.currentGraphDate = DateHelper.parse(obj.getString("current_graph_date"), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

                changePane(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String saveState() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("pane_state", state);
            obj.put("current_graph_date", DateHelper.format(currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));

            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
