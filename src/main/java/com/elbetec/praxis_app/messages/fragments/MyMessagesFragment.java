/*
 * Shows the stored messages as a list that can be pulled to refresh, tapped to open and
 * long-pressed to delete. show() rebuilds all rows from MessageSource.loadAll() and is called from
 * onResume, after a finished sync, after a successful delete, on every message-subject event and
 * whenever an account becomes ready. Network work runs on the io scheduler and its callbacks on
 * the main thread. Each subscription is held in compositeDisposable and cleared in onDestroyView.
 */
package com.elbetec.praxis_app.messages.fragments;

import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.MessagesListInfo;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class MyMessagesFragment extends TabFragment {
    private static final String TAG = "msg";
    /**
     * Request code passed when opening a message.
     */
    private final int SHOW_MESSAGE_REQUEST = 101;
    private final PublishSubject reloadTrigger;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Created with the fragment and reused across view recreations; show() swaps its items.
     */
    private ListAdapter adapter = new ListAdapter();
    /**
     * clear() in onDestroyView disposes the current subscriptions but leaves the container usable,
     * so a recreated view can add new ones.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public MyMessagesFragment() {
        reloadTrigger = PublishSubject.create();
        tag = "messages";
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        // The refresh layout is the root; the list fills it through the flex layout.
        refreshLayout = new SwipeRefreshLayout(parent.getContext());
        refreshLayout.setColorSchemeResources(2131100603, 2131100604);

        YLayout contLo = new YLayout(refreshLayout);
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);

        ListView listView = new ListView(getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(adapter);

        YLayout listLo = new YLayout(listView);
        listLo.setFlex(1);
        contLo.appendChild(listLo);

        // setup the swiperefresh layout
        refreshLayout.setOnRefreshListener(
                () -> {
                    // The success callback only logs; the list is rebuilt in the completion
                    // callback, which also stops the spinner.
                    Disposable msD = ServiceLocator.getInstance().get(MessageSource.class).reloadRemotelyRX(false)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(s -> {
                                Log.d(TAG, "success sync: " + s);
                            }, e -> {
                                Log.d(TAG, "error sync: ");
                                // The localized server error is the fallback, replaced by the
                                // throwable's own message when it has one.
                                String errorMsg = Strings.get("response_server_error");
                                if (e != null && e.getMessage() != null) {
                                    errorMsg = e.getMessage();
                                }
                                refreshLayout.setRefreshing(false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(errorMsg);
                                builder.setPositiveButton(Strings.get("ok"), (dialog, id) -> dialog.cancel());
                                builder.show();
                            }, () -> {
                                Log.d(TAG, "finished sync, stopping refresh layout");
                                refreshLayout.setRefreshing(false);
                                show();
                            });
                    // Disposed with the view, so a sync finishing after the view is destroyed
                    // leaves its callbacks unrun.
                    compositeDisposable.add(msD);
                });

        listView.setOnItemClickListener((parent1, view, n, id) -> {
            com.elbetec.praxis_app.core.lists.ListInfo absListInfo = adapter.getListItem(n);
            // Rows marked not clickable ignore taps; only message rows open MessageActivity.
            if (!absListInfo.isClickable) return;

            if (absListInfo instanceof MessagesListInfo) {
                Message msg = ((MessagesListInfo) absListInfo).message;

                Intent intent = new Intent(getActivity(), MessageActivity.class);
                intent.putExtra("extras_message_id", msg.uid);
                startActivityForResult(intent, SHOW_MESSAGE_REQUEST);
            }
        });

        listView.setOnItemLongClickListener((parent1, view, n, id) -> {
            com.elbetec.praxis_app.core.lists.ListInfo absListInfo = adapter.getListItem(n);
            // Returning false for rows that are not long-clickable leaves the press unconsumed;
            // every other row consumes it.
            if (!absListInfo.isLongClickable) return false;

            if (absListInfo instanceof MessagesListInfo) {
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
                deleteDialog.setMessage(R.string.dialog_delete_message_info);
                deleteDialog.setPositiveButton(2131887487, (dialog, id1) -> {
                    // The progress dialog is dismissed in both the success and the error callback.
                    ProgressDialog pd = ProgressDialog.show(getContext(), "", Strings.get("progress_delete_message"));
                    Message msg = ((MessagesListInfo) absListInfo).message;

                    Disposable deleteD = ServiceLocator.getInstance().get(MessageSource.class).deleteMessageRX(msg)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(s -> {
                                Log.d(TAG, "successfull return from delete: " + s);
                                pd.dismiss();

                                show();
                            }, e -> {
                                pd.dismiss();
                                new AlertDialog.Builder(getContext())
                                        .setTitle(Strings.get("dialog_delete_message_failure"))
                                        .setMessage(e.getMessage())
                                        .setPositiveButton(2131887104, null)
                                        .show();
                            });
                    compositeDisposable.add(deleteD);
                });
                deleteDialog.setNegativeButton(2131887080, (dialog, id2) -> dialog.cancel());
                deleteDialog.show();
            }
            return true;
        });

        // onErrorReturn turns an upstream error into one empty "error" event, so the list is
        // rebuilt once more and the stream completes instead of failing.
        Disposable msPD = ServiceLocator.getInstance().get(MessageSource.class).getSubject()
                .onErrorReturn(messageEvent -> new MessageSource.MessageEvent(new ArrayList(), "error"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> {
                    Log.d(TAG, "messages refresh event in fragment");
                    show();
                }, e -> { });
        compositeDisposable.add(msPD);

        // reload whenever the account becomes ready
        Disposable accountD = ServiceLocator.getInstance().get(AccountSource.class).getSubject()
                .filter(account -> account.isReady)
                .onErrorResumeNext(account -> Observable.empty())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    Log.d(TAG, "account event in messages fragment. reload");
                    show();
                }, e -> { });
        compositeDisposable.add(accountD);

        return contLo.view;
    }

    @Override
    public void onDestroyView() {
        // Subscriptions are dropped before the view goes away, so their callbacks cannot reach a
        // dead view.
        compositeDisposable.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every return to the fragment, including after MessageActivity
        // closes.
        show();
    }

    /**
     * Replaces all rows with one row per stored message, or with one centered "no_messages" header
     * when the store is empty.
     */
    public void show() {
        List<com.elbetec.praxis_app.core.lists.ListInfo> tableData = new ArrayList();

        // patient names are shown unless the account role is "myself";
        // for the "hap" variant they are also shown when there are several patients
        final Account currentAccount = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        final boolean appIsForCargivers = currentAccount.role.equals("myself");
        // Example: role "myself", app_var "hap" and 3 patients gives true; role "myself" with any
        // other variant gives false.
        final Boolean usePatientNames = !appIsForCargivers ||
                (Strings.get("app_var").equals("hap") && currentAccount.patients.size() > 1);
        // Doctor names are shown only for the "ains" and "hap" variants.
        final boolean useDoctorName =
                Strings.get("app_var").equals("ains") || Strings.get("app_var").equals("hap");

        Log.d(TAG, "reloading messages from database");
        List<Message> messages = ServiceLocator.getInstance().get(MessageSource.class).loadAll();

        if (messages.size() == 0) {
            Log.d(TAG, "no events!");
            HeaderListinfo headerListinfo = new HeaderListinfo();
            headerListinfo.subtitle = Strings.get("no_messages");
            headerListinfo.setCentered();
            tableData.add(headerListinfo);

        } else {
            Log.d(TAG, "new count: " + messages.size());

            for (Message msg : messages) {
                tableData.add(new MessagesListInfo(msg, usePatientNames, useDoctorName));

            }
        }

        // The adapter is notified after the swap so the ListView redraws the new rows.
        adapter.setItems(tableData);

        adapter.notifyDataSetChanged();
    }

}//class
