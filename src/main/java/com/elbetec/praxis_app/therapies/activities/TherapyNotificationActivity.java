/*
 * Shows one notification of a therapy, identified by the THERAPY_KEY and THERAPY_NOTIFICATION_KEY
 * extras. onCreate subscribes to TherapyFeed.getTherapy and, on the main thread, looks the
 * notification up in the loaded therapy, uses its amount as the toolbar title and passes it to
 * onLoaded. onLoaded fills the list with a therapy header, a date and amount detail row, and the
 * therapy note; a non-success result closes the screen. Tapping the header opens
 * TherapyInfoActivity for the same therapy.
 */
package com.elbetec.praxis_app.therapies.activities;

import common.ActionContext;
import common.ServiceLocator;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.TherapyHeaderListInfo;
import com.elbetec.praxis_app.therapies.TherapyMessageDetailListInfo;
import com.elbetec.praxis_app.therapies.TherapyNoteListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.therapies.models.TherapyNotification;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class TherapyNotificationActivity extends ToolbarActivity {
    /**
     * Uses the same "therapy_id" key string as TherapyInfoActivity.THERAPY_ID_KEY and
     * TherapyNotificationListActivity.THERAPY_ID.
     */
    public static final String THERAPY_KEY = "therapy_id";
    public static final String THERAPY_NOTIFICATION_KEY = "therapy_notification_id";

    private String notificationId;
    /**
     * Set only once the load succeeds; the click handler checks it for null before use.
     */
    private Therapy therapy;
    private final ListAdapter adapter = new ListAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.notificationId = this.getIntent().getStringExtra(THERAPY_NOTIFICATION_KEY);
        String therapyId = this.getIntent().getStringExtra(THERAPY_KEY);
        TherapyFeed therapyFeed = ServiceLocator.getInstance().get(TherapyFeed.class);

        Disposable disposable = therapyFeed
                .getTherapy(therapyId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    ActionContext actionContext = (ActionContext) result;

                    if(actionContext.status == ActionContext.ResultStatus.SUCCESS) {
                        this.therapy = actionContext.get("therapy");
                        // The notification is looked up by the id from the intent inside the
                        // freshly loaded therapy, then reused both for the title and for the rows.
                        TherapyNotification notification = this.therapy.getNotification(this.notificationId);
                        this.toolbar.setTitle(notification.amount);
                        this.onLoaded(notification);
                    }
                    else {
                        this.finish();
                    }
                });
        this.disposables.add(disposable);

        // init list
        ListView listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new StateListDrawable());
        listView.setAdapter(this.adapter);
        // Only header rows react to taps; the therapy null check guards against taps that arrive
        // before the load has finished.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            ListInfo info = adapter.getListItem(i);
            if(info != null) {
                if (info instanceof TherapyHeaderListInfo) {
                    if(this.therapy != null) {
                        Intent intent = new Intent(TherapyNotificationActivity.this, TherapyInfoActivity.class);
                        intent.putExtra(TherapyInfoActivity.THERAPY_ID_KEY, this.therapy.getId());
                        startActivity(intent);
                    }
                }
            }
        });

        YLayout _listLayout = new YLayout(listView);
        _listLayout.setFlex(1);
        root.appendChild(_listLayout);

        this.attachLayoutListeners();

        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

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

    public void onLoaded(TherapyNotification notification) {
        List<ListInfo> infos = new ArrayList<>();

        // therapy
        TherapyHeaderListInfo therapyHeaderListInfo = new TherapyHeaderListInfo(this.therapy);
        infos.add(therapyHeaderListInfo);

        // The date uses the fixed pattern dd.MM.yyyy HH:mm in the device's default time zone with
        // the en_US_POSIX locale, so the digits and separators do not depend on the user's
        // language settings.
        String dateString = DateHelper.format(notification.date, "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        TherapyMessageDetailListInfo notificationInfo = new TherapyMessageDetailListInfo(dateString, notification.amount);
        infos.add(notificationInfo);

        // note
        TherapyNoteListInfo noteListInfo = new TherapyNoteListInfo(therapy.note);
        infos.add(noteListInfo);

        // Rows end up as header, notification detail, then note; the click listener finds the
        // header by its type, not by its position.
        adapter.setItems(infos);
        adapter.notifyDataSetChanged();
    }
}
