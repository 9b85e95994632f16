/*
 * Lists the notifications of one therapy whose id comes from the THERAPY_ID extra. onCreate first
 * refuses to open when no authentication is available, optionally clears shown notifications, then
 * builds the list and its click routing. It then subscribes to TherapyFeed.getTherapy; a
 * successful result stores the therapy and calls onLoaded, which rebuilds the rows. Tapping the
 * header opens TherapyInfoActivity, and tapping a notification opens TherapyNotificationActivity
 * with both ids. A non-success result leaves the screen open, and stream errors only print a stack
 * trace.
 */
package com.elbetec.praxis_app.therapies.activities;

import common.ServiceLocator;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.therapies.TherapyHeaderListInfo;
import com.elbetec.praxis_app.therapies.TherapyNotificationListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.therapies.models.TherapyNotification;
import com.elbetec.praxis_app.utils.NotificationBuilder;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import storage.PreferenceStore;

import common.ActionContext;
import common.Strings;

public class TherapyNotificationListActivity extends ToolbarActivity {
    static final String TAG = "Therapy";

    public static final String THERAPY_ID = "therapy_id";

    private String therapyId;
    private Therapy therapy;
    private final ListAdapter adapter = new ListAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        Account account = accountSource.lastKnownAccount;
        AuthTokenService authTokenService = ServiceLocator.getInstance().get(AuthTokenService.class);
        AuthToken authToken = authTokenService.getAuthToken();
        // The flag defaults to false when the key is absent.
        boolean exchangeSuccess = PreferenceStore.getPreferences().getBoolean("exchange_legacyToken_success", false);
        // The screen closes with a long toast when there is no auth token and either the
        // legacy-token exchange flag is set or the account token is null or empty. For example, no
        // auth token, flag false and account token "abc" let the screen continue.
        if(authToken == null && (exchangeSuccess || account.token == null || account.token.isEmpty())) {
            String errorMsg = "Passwort bitte nochmal eingeben und zu SERVICE gehen";
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            this.finish();
            // Returning here skips all list and subscription setup after finish().
            return;
        }

        this.therapyId = this.getIntent().getStringExtra(THERAPY_ID);
        // The clear_notifications extra is optional and defaults to false, so only intents that
        // set it clear the messages held by NotificationBuilder.
        boolean clearNotifications = this.getIntent().getBooleanExtra("clear_notifications", false);
        if(clearNotifications) {
            NotificationBuilder.getInstance().clearMessages();
        }

        // init list
        ListView listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new StateListDrawable());
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Rows are routed by type: header rows and notification rows each open their own
            // screen, and other rows, such as the subheader, are ignored.
            ListInfo info = adapter.getListItem(i);
            if(info != null) {
                if (info instanceof TherapyHeaderListInfo) {
                    if(this.therapy != null) {
                        Intent intent = new Intent(TherapyNotificationListActivity.this, TherapyInfoActivity.class);
                        intent.putExtra(TherapyInfoActivity.THERAPY_ID_KEY, this.therapy.getId());
                        startActivity(intent);
                    }
                }
                else if(info instanceof TherapyNotificationListInfo) {
                    TherapyNotificationListInfo notificationListInfo = (TherapyNotificationListInfo)info;
                    // Both the loaded therapy and the row's notification must be present, since
                    // their ids go into the intent.
                    if (this.therapy != null && notificationListInfo.notification != null) {
                        Intent intent = new Intent(TherapyNotificationListActivity.this, TherapyNotificationActivity.class);
                        intent.putExtra(TherapyNotificationActivity.THERAPY_KEY, this.therapy.getId());
                        intent.putExtra(TherapyNotificationActivity.THERAPY_NOTIFICATION_KEY, notificationListInfo.notification.id);
                        startActivity(intent);
                    }
                }
            }
        });

        YLayout _listLayout = new YLayout(listView);
        _listLayout.setFlex(1);
        root.appendChild(_listLayout);

        // load / show therapy
        TherapyFeed therapyFeed = ServiceLocator.getInstance().get(TherapyFeed.class);
        Disposable disposable = therapyFeed
                .getTherapy(this.therapyId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    ActionContext actionContext = (ActionContext) result;
                    // Every delivered status is logged before the branch, including failures that
                    // are otherwise ignored.
                    Log.d("the:", "got event: " + actionContext.status);

                    // Only SUCCESS updates the list; other statuses are ignored and the screen
                    // keeps whatever it showed.
                    if(actionContext.status == ActionContext.ResultStatus.SUCCESS) {
                        this.therapy = actionContext.get("therapy");
                        this.onLoaded();
                    }
                }, error -> ((Throwable)error).printStackTrace());

        this.disposables.add(disposable);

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

    public void onLoaded() {
        List<ListInfo> infos = new ArrayList<>();
        // The try block builds the header, an optional subheader and one row per notification. If
        // any step throws NoSuchElementException, the rows added so far stay and a centered
        // "no_events" header is appended after them.
        try {
            this.toolbar.setTitle(therapy.getName());

            // therapy
            TherapyHeaderListInfo headerListInfo = new TherapyHeaderListInfo(therapy);
            infos.add(headerListInfo);

            // notifications
            List<TherapyNotification> notifications = therapy.getNotifications();
            // The subheader is added only when there is at least one notification. For example,
            // three notifications give header, subheader and three rows, five in total, while none
            // give just the header.
            if(notifications.size() > 0) {
                ListInfoSubheader subHeaderInfo = new ListInfoSubheader();
                subHeaderInfo.name = "single_therapie_list_title";
                infos.add(subHeaderInfo);
            }
            for (TherapyNotification notification : notifications) {
                TherapyNotificationListInfo notificationListInfo = new TherapyNotificationListInfo(notification);
                infos.add(notificationListInfo);
            }
        }
        catch (NoSuchElementException e) {
            HeaderListinfo header = new HeaderListinfo();
            header.subtitle = Strings.get("no_events");
            header.setCentered();
            infos.add(header);
        }

        // The adapter gets the complete list in one call, whichever path built it.
        adapter.setItems(infos);
        adapter.notifyDataSetChanged();
    }
}
