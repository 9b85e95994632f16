/*
 * Shows all therapies from TherapyFeed as a pull-to-refresh list and lets the user open or delete
 * them. onCreate subscribes to the feed's subject, whose emitted lists go on the main thread to
 * showTherapies, and then calls reload for the first fill; pulling the list calls reload again. A
 * tap on a therapy row opens TherapyNotificationListActivity. A long press starts deleteTherapy,
 * which asks for confirmation, shows a progress dialog and calls TherapyFeed.deleteTherapy. The
 * progress field is shared between the confirm callback and the delete result handler.
 */
package com.elbetec.praxis_app.therapies.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.TherapyListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class TherapyServiceActivity extends ToolbarActivity {
    private static final String TAG = "the:";
    private final ListAdapter adapter = new ListAdapter();
    /**
     * Set when a delete is confirmed and dismissed by the delete result handler; it holds only the
     * most recent dialog.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.toolbar.setTitle(Strings.get("single_therapie_list_title"));

        // The refresh layout gets its own column node with stretch alignment, so the list inside
        // it fills the space that node receives from root.
        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(this);
        refreshLayout.setColorSchemeResources(R.color.therapys_color_refresh_1, R.color.therapys_color_refresh_2);
        YLayout _refreshLayout = new YLayout(refreshLayout);
        _refreshLayout.setFlex(1);
        _refreshLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        _refreshLayout.setAlignItems(YogaAlign.STRETCH);
        root.appendChild(_refreshLayout);

        // list setup
        ListView listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new StateListDrawable());

        YLayout _listLayout = new YLayout(listView);
        _listLayout.setFlex(1);
        _refreshLayout.appendChild(_listLayout);

        listView.setAdapter(this.adapter);

        // The spinner is cleared right after reload() returns; new rows arrive separately through
        // the subject subscription, not from this callback.
        refreshLayout.setOnRefreshListener(() -> {
            TherapyFeed therapyFeed = ServiceLocator.getInstance().get(TherapyFeed.class);
            therapyFeed.reload();
            refreshLayout.setRefreshing(false);
        });

        // item click listeners
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            ListInfo listInfo = this.adapter.getListItem(i);
            // Null rows and the empty placeholder, a TherapyListInfo without a therapy, are
            // ignored.
            if(listInfo == null) return;

            if(listInfo instanceof TherapyListInfo) {
                TherapyListInfo therapyListItemInfo = (TherapyListInfo)listInfo;
                if(therapyListItemInfo.therapy == null) {
                    return;
                }
                Intent intent = new Intent(view.getContext(), TherapyNotificationListActivity.class);
                // Only the id is passed; the next screen loads the therapy itself through
                // TherapyFeed.
                intent.putExtra(TherapyNotificationListActivity.THERAPY_ID, therapyListItemInfo.therapy.id);
                startActivity(intent);
            }
        });
        // Returning true consumes the long press, so the list does not also deliver a normal
        // click. Returning false lets it fall through, as for the header or the empty placeholder.
        listView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            ListInfo listInfo = this.adapter.getListItem(i);
            if(listInfo instanceof TherapyListInfo) {
                TherapyListInfo therapyListInfo = (TherapyListInfo)listInfo;
                Therapy therapy = therapyListInfo.therapy;
                if(therapy == null) {
                    return false;
                }
                this.deleteTherapy(therapy);
                return true;
            }
            return false;
        });

        // add listener
        TherapyFeed therapyFeed = ServiceLocator.getInstance().get(TherapyFeed.class);
        // The subscription is made before the first reload below, so the list produced by that
        // reload has a receiver.
        Disposable disposable = therapyFeed
            .subject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(therapies -> this.showTherapies(therapies));

        this.disposables.add(disposable);

        // get therapies for the first time
        therapyFeed.reload();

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

    private void showTherapies(List<Therapy> therapies) {
        AccountSource accountManager = ServiceLocator.getInstance().get(AccountSource.class);
        final Account account = accountManager.lastKnownAccount;
        // Emissions that arrive before the account is ready are dropped without touching the
        // current rows.
        if(!account.isReady) {
            return;
        }

        List<ListInfo> infos = new ArrayList<>();

        Log.d(TAG, "reloading therapies from database");

        // info text
        HeaderListinfo info = new HeaderListinfo();
        info.subtitle = Strings.get("therapy_list_info");
        infos.add(info);

        // An empty list still yields a placeholder row, TherapyListInfo(null), after the info
        // header. For example, no therapies give two rows, and three therapies give four.
        if(therapies.size() == 0) {
            // empty / nothing to add
            TherapyListInfo infoText = new TherapyListInfo(null);
            infos.add(infoText);
        } else {
            String logCountString = "new count: " + therapies.size();
            Log.d(TAG, logCountString);
            for (Therapy therapy : therapies) {
                TherapyListInfo therapyListInfo = new TherapyListInfo(therapy);
                infos.add(therapyListInfo);
            }
        }
        this.adapter.setItems(infos);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The delete runs only after the user confirms; the "no" button just closes the dialog.
     */
    public void deleteTherapy(Therapy therapy) {
        // AlertDialog with Yes / No
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        String text = Strings.get("therapie_delete_request");
        dialog.setMessage(text);

        String negative = Strings.get("no");
        dialog.setNegativeButton(negative, null /* cancel called by default*/);

        String positive = Strings.get("yes");
        dialog.setPositiveButton(positive, (dialogInterface, i) -> {
            // The confirmation is dismissed before the progress dialog is shown, so only one
            // dialog is visible while the request runs.
            dialogInterface.dismiss();

            // show progress indicator
            String progressText = Strings.get("therapy_delete_progress_text");
            // The returned dialog is kept in progress so the result handler can close it.
            this.progress = ProgressDialogHelper.show(this, progressText);

            // try to delete
            TherapyFeed therapyFeed = ServiceLocator.getInstance().get(TherapyFeed.class);
            Disposable disposable = therapyFeed
                    .deleteTherapy(therapy.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        ActionContext actionContext = (ActionContext) result;

                        // dismiss progress indicator
                        ProgressDialogHelper.dismiss(this.progress);

                        if(actionContext.status == ActionContext.ResultStatus.SUCCESS) {
                            Log.d(TAG, "successfully deleted");
                            // A successful delete closes this list screen rather than reloading
                            // it.
                            this.finish();
                        }
                        else {
                            // show error
                            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                            // On failure, the ActionContext message is shown as is in a dialog
                            // with a single ok button, and the list stays as it was.
                            String errorMessage = actionContext.message;
                            errorDialog.setMessage(errorMessage);
                            String ok = Strings.get("ok");
                            errorDialog.setNegativeButton(ok, null /* cancel called by default*/);
                            errorDialog.show();
                        }
                    });

            // handle lifecycle
            this.disposables.add(disposable);
        });

        //show dialog
        dialog.show();
    }
}
