/*
 * Builds the home tab: a YLayout root wraps a ListView, and update() fills its rows from an
 * Account with a practice row, optional OTV and OVS rows, to-do reminders, news items and an
 * archive link. onCreateView wires everything together. A global layout listener re-lays out the
 * children when the container size changes. An item click handler routes taps to activities or to
 * the video consultation flows. Two RxJava subscriptions feed accounts into update(). Every
 * subscription goes into one CompositeDisposable that is disposed in onDestroy rather than
 * onDestroyView, and on an account reload wCells lets the fragment tell each still-live practice
 * cell to reload its doctor.
 */
package com.elbetec.praxis_app.home.fragments;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.home.ListInfoNews;
import com.elbetec.praxis_app.home.ListInfoOTV;
import com.elbetec.praxis_app.home.ListInfoOVS;
import com.elbetec.praxis_app.home.ListInfoPraxis;
import com.elbetec.praxis_app.home.ListInfoUpdateData;
import com.elbetec.praxis_app.home.views.PraxisCell;
import com.elbetec.praxis_app.news.activities.NewsArticleActivity;
import com.elbetec.praxis_app.news.model.NewsItem;
import com.elbetec.praxis_app.telemed.activities.TeleMedActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.ExternalOVS;
import com.elbetec.praxis_app.videochat.InternalOVS;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;

import de.elbetec.libs.layout.YLayout;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import storage.PreferenceStore;

public class PraxisFragment extends TabFragment {

    /**
     * Copied into each freshly built ListInfoPraxis so the practice row keeps its open or closed
     * state across update() calls; it is public, so code holding the fragment can change it.
     */
    public Boolean praxisCellOpen = false;

    private YLayout rootLo;
    /**
     * Holds rootLo.view only so onCreateView can take its ViewTreeObserver.
     */
    private View testView;

    private ListAdapter adapter;

    public PraxisFragment() {

        // Sets the tag field inherited from TabFragment.
        tag = "home";
    }

    private static final String TAG = "PraxisFragment";

    /**
     * Weak references to practice cells; the account reload loop skips both null entries and
     * references whose cell has been collected.
     */
    public List<WeakReference<PraxisCell>> wCells = new ArrayList<>();

    /**
     * Lives for the whole fragment, not just one view; a view recreated by onCreateView adds fresh
     * subscriptions here while the older ones stay until onDestroy.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onDestroy() {
        // Disposing before super stops pending callbacks from calling update() or starting
        // activities on a destroyed fragment.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "pf: onCreateView");

        ListView lv = new ListView(getContext());
        lv.setDividerHeight(0);
        // Height 0 plus a null divider lets the rows sit flush against each other.
        lv.setDivider(null);

        rootLo = new YLayout(getContext());
        rootLo.setPositionType(YogaPositionType.RELATIVE);

        // Wrapping the ListView with flex 1 makes it fill the whole root layout.
        YLayout loListRun = new YLayout(lv);
        rootLo.appendChild(loListRun);
        loListRun.setFlex(1);

        // Starts empty; rows appear only after the first update() call.
        adapter = new ListAdapter();

        lv.setAdapter(adapter);

        testView = rootLo.view;

        // re-layout the children whenever the container size changes
        myGlobalLayoutListener = () -> {
            // Compares against the last applied size, which starts at 0x0. For example, a first
            // pass at 1080x1920 differs, so it records that size and lays out; a later pass with
            // the same size does nothing.
            if ((oldH != container.getHeight()) || (oldW != container.getWidth())) {
                oldH = container.getHeight();
                oldW = container.getWidth();

                rootLo.applyToChildren(oldW, oldH);
            }
        };

        viewTreeObserver = testView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(myGlobalLayoutListener);

        // Each row type is tested on its own; a row matches at most one of the instanceof branches
        // below.
        lv.setOnItemClickListener((adapterView, view, i, l) -> {
            ListInfo item = adapter.getListItem(i);

            if (item instanceof ListInfoNews) {
                ListInfoNews newsItem = (ListInfoNews) item;
                // A uid of 0 marks the archive row built at the end of update(); real news rows
                // carry their stored uid.
                if (newsItem.uid != 0) {
                    Intent intent = new Intent(getActivity(), NewsArticleActivity.class);
                    intent.putExtra("news_id", newsItem.uid);
                    startActivity(intent);

                } else {
                    Utils.openWebsite(view, Strings.get("news_archive_url"));
                    Toast.makeText(getActivity(), " Artikelarchiv wird im Browser geöffnet", Toast.LENGTH_SHORT).show();
                }
            }

            if(item instanceof ListInfoOTV){
                Log.d("otv", "autsch u clicked me");

                // Loads the last ready account off the main thread, wraps it under key "acc" in an
                // ActionContext with WAIT status, then picks the target screen on the main thread.
                Disposable obs = ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                        .subscribeOn(Schedulers.io())
                        .map(acc -> {
                            return (new ActionContext("", ActionContext.ResultStatus.WAIT)).put("acc", acc);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(actionContext -> {

                            Account acc = (Account) actionContext.get("acc");


                            Intent intent = null;

                            // if not multi role && not hap
                            if (Strings.get("userPossibleRoles").isEmpty() && !Strings.get("app_var").equals("hap")) {
                                intent = new Intent(getActivity(), OTVActivity.class);
                                intent.putExtra("patient_id", "");
                            }
                            // if myself and not hap
                            else if (acc.role.equals("myself") && !Strings.get("app_var").equals("hap")) {
                                intent = new Intent(getActivity(), OTVActivity.class);
                                intent.putExtra("patient_id", acc.patients.get(0).ID);
                            }
                            // all other cases
                            else {
                                // With exactly one patient whose ID is empty, an alert is shown
                                // and intent stays null. With one patient whose ID is set, that
                                // patient is used directly. Any other count goes to patient
                                // selection.
                                if(acc.patients.size() == 1){
                                    if(acc.patients.get(0).ID.isEmpty()){
                                        Log.d("PraxisFragment", "there is no child or patient profile");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        //Setting message manually and performing action on button click
                                        builder.setMessage(R.string.noPatientProfileAlert).setPositiveButton(Strings.get("ok"), (dialog, id) -> dialog.cancel());

                                        builder.show();
                                    }else {
                                        intent = new Intent(getActivity(), OTVActivity.class);
                                        intent.putExtra("patient_id", acc.patients.get(0).ID);
                                    }
                                }else {
                                    intent = new Intent(getActivity(), OTV_SelectPatientActivity.class);
                                }
                            }

                            Log.d(TAG, "OTV: got account: " + acc.patients.size());

                            // Intent is null only when the no-profile alert was shown, so nothing
                            // else is started.
                            if (intent!=null){
                                getActivity().startActivity(intent);}

                        });

                // Kept in the composite so the pending account lookup is dropped if the fragment
                // is destroyed.
                disposables.add(obs);
            }

            if (item instanceof ListInfoOVS) {

                Log.d("home", "clicked on OVS");

                ListInfoOVS ovsItem = (ListInfoOVS) item;
                // isExternal comes from acc.doctor.hasNewOVS, set when update() built this row.
                if (ovsItem.isExternal) {


                    ToolbarActivity activity = (ToolbarActivity) getActivity();
                    if (activity == null) {
                        return;
                    }

                    // While a busy overlay is up, further taps are ignored, so a second token
                    // request cannot start before the first ends.
                    if (activity.isBusy()) {
                        return;
                    }

                    // This overlay is hidden either in handleTokenResult or in the error callback
                    // below.
                    activity.showBusy(null, Strings.get("ovs_external_getting_token"));

                    Disposable obs = ExternalOVS.getObservable(null)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(action -> {
                                        handleTokenResult(activity, action);
                                    },
                                    error -> {
                                        activity.hideBusy();
                                    },
                                    () -> {
                                        Log.d(TAG, "finished");
                                    });

                    disposables.add(obs);
                } else {
                    // Non-external video consultation is handled entirely by InternalOVS with this
                    // fragment and the clicked row.
                    new InternalOVS().onItemClick(this, item);
                }
            }
        });

        // Listens on the main thread for app messages. "account" messages either refresh cells and
        // rebuild the list, or fetch one account and rebuild. "news" messages fetch one account
        // and rebuild.
        Disposable obs = ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(appMessageEvent -> {

                    Log.d(TAG, "appMessageEvent.type: " + appMessageEvent.type);

                    if (appMessageEvent.type.equals("account")) {
                        Log.d(TAG, "appMessageEvent.message: " + appMessageEvent.message);

                        if (appMessageEvent.message.equals("account_reloaded")) {

                            Log.d(TAG, "updating all cells: count: " + wCells.size());

                            int upd_count = 0;
                            for (var _wC : wCells) {
                                if (_wC == null) {
                                    continue;
                                }

                                PraxisCell praxisCell = _wC.get();

                                if (praxisCell == null) {
                                    continue;
                                }

                                // Each live practice cell reloads its doctor itself; upd_count
                                // only feeds the log line.
                                praxisCell.reloadDoctor();
                                upd_count++;
                            }

                            Log.d(TAG, "sent update requests to " + upd_count + " cells");

                            // Reads the cached account synchronously instead of subscribing;
                            // without an account or doctor the list is left as it was.
                            Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
                            if (acc == null) {
                                return;
                            }

                            if(acc.doctor == null){
                                return;
                            }

                            // Lays out before rebuilding; update() lays out again afterwards if
                            // the account is ready.
                            rootLo.applyToChildren();
                            update(acc);

                        } else if (appMessageEvent.message.contains("data_update_from_user")) {
                            // take(1) completes after one account, so each such message adds one
                            // short-lived subscription to the composite.
                            Disposable obs2 = ServiceLocator.getInstance().get(AccountSource.class).getSubject()
                                    .take(1)
                                    .subscribe(acc -> {
                                        update(acc);
                                    });

                            disposables.add(obs2);
                        }

                    } else if (appMessageEvent.type.equals("news")) {
                        Log.d(TAG, "got news event");

                        // Same one-shot account fetch as for user data updates; news rows are
                        // reloaded from storage inside update().
                        Disposable obs2 = ServiceLocator.getInstance().get(AccountSource.class).getSubject()
                                .take(1)
                                .subscribe(acc -> {

                                    Log.d(TAG, "got account by news update");

                                    update(acc);
                                });

                        disposables.add(obs2);
                    }
                }, error -> {
                    // After an error this subscription ends, and no further app messages reach the
                    // fragment until a new view is created.
                    Log.e(TAG, "error by updating account in praxisfragment: " + error.getMessage());
                }, () -> {
                });

        disposables.add(obs);

        // Builds the list once when the view is created; later rebuilds come from the message
        // events below. take(1) limits this to the first account emitted.
        Disposable obs2 = ServiceLocator.getInstance().get(AccountSource.class).getSubject()
                .subscribeOn(Schedulers.io())
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(acc -> {

                    Log.d(TAG, "got account by for update");

                    update(acc);
                }, error -> {
                    Log.e(TAG, "error by got new account: " + error.getMessage());
                });

        disposables.add(obs2);

        return rootLo.view;
    }

    /**
     * Last container size handed to applyToChildren; starting at 0 makes the first real layout
     * pass apply.
     */
    private int oldH = 0, oldW = 0;

    private ViewTreeObserver.OnGlobalLayoutListener myGlobalLayoutListener;
    private ViewTreeObserver viewTreeObserver;

    @Override
    public void onDestroyView() {
        // Removes the listener only while the observer is alive; calling remove on a dead observer
        // throws. The fields are cleared afterwards so the fragment no longer holds on to the old
        // view. The observer taken in onCreateView is merged into the window's one on attach; the
        // view is out of its container by now, so the window's is taken from the decor view.
        viewTreeObserver = requireActivity().getWindow().getDecorView().getViewTreeObserver();
        if (viewTreeObserver != null) {
            if (viewTreeObserver.isAlive()) {
                if (myGlobalLayoutListener != null) {
                    Log.d(TAG, "onDestroyView: removing global layout listener");
                    viewTreeObserver.removeOnGlobalLayoutListener(myGlobalLayoutListener);
                }
            }
        }

        myGlobalLayoutListener = null;
        viewTreeObserver = null;

        super.onDestroyView();
    }

    // the reminder is shown when no valid modification date is stored or it is older than six months
    private ListInfoUpdateData getReminderListInfo(String what) {

        // The key is the reminder type plus "_last_mod", for example "data_update_last_mod". The
        // stored string is parsed as dd.MM.yyyy in UTC.
        String date_str = PreferenceStore.getSharedPreferences(getContext()).getString(what + "_last_mod", null);
        Date date = null;

        boolean doShow = true;
        if (date_str != null) {
            date = DateHelper.parse(date_str,
                    "dd.MM.yyyy",
                    DateHelper.locale_en_US_POSIX,
                    DateHelper.timezone_UTC);
            // If parsing returns null, doShow stays true and the reminder appears. For example, a
            // stored "01.01.2020" is before the date six months ago whenever today is later than
            // 01.07.2020, so the reminder shows; a date from last week hides it.
            if (date != null) {
                Date oldDate = DateHelper.addMonths(new Date(), -6);
                doShow = date.before(oldDate);
            }
        }

        if (doShow) {
            ListInfoUpdateData li = new ListInfoUpdateData();
            li.type = what;
            return li;
        }

        return null;
    }

    /**
     * Always hides the busy overlay first. On ERROR, the message "there_is_more_patients" opens
     * patient selection and any other message is shown as an alert. On success it reads the
     * "token", "acc" and "patient" entries.
     */
    private static void handleTokenResult(ToolbarActivity activity, ActionContext action) throws UnsupportedEncodingException {

        activity.hideBusy();

        if (action.status == ActionContext.ResultStatus.ERROR) {
            String msg = action.message;
            if (msg.equals("there_is_more_patients")) {

                Intent intent = new Intent(activity, ExternalOVSSelectPatientActivity.class);
                activity.startActivity(intent);

            } else {
                Log.d(TAG, "got error: " + msg);
                activity.showAlert("error", msg);
            }

            return;
        }

        String token = (String) action.get("token");

        Account acc = (Account) action.get("acc");
        Patient patient = (Patient) action.get("patient");

        String name = acc.getFullName();

        String nameUrl = name;
        // For any role other than "myself", the patient's full name follows the account holder's
        // name after a comma; the patient entry must then be present.
        if (!acc.role.equals("myself")) {
            nameUrl += ", " + patient.getFullName();
        }

        // URLEncoder uses form encoding, so spaces become '+' and the comma becomes %2C.
        nameUrl = URLEncoder.encode(nameUrl, "UTF-8");

        Log.d(TAG, "got result: " + token + " " + nameUrl + " thread: " + Utils.currentThreadName());

        // Opens the video consultation page through ACTION_VIEW with the token, the encoded name
        // and agb=1 as query parameters.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videosprechstunde.example/videosprechstunde/patient/direct?userTAN="+token+"&name="+nameUrl+"&agb=1")));
    }

    /**
     * Rebuilds and replaces the whole list. The order is practice row, OTV, OVS, reminder
     * subheader with reminders, feed subheader with news, then the archive row.
     */
    private void update(Account acc) {
        List<ListInfo> items = new ArrayList<>();
        ListInfoPraxis liP = new ListInfoPraxis();
        liP.setOpen(praxisCellOpen);
        liP.wFragment = new WeakReference<>(this);
        items.add(liP);

        if (acc.isOtvAllowed) {
            items.add(new ListInfoOTV());
        }

        // The OVS row needs a ready account, OVS permission and a doctor; the doctor is also read
        // right here for the external flag.
        if (acc.isReady && acc.isOVSAllowed && acc.doctor != null) {
            ListInfoOVS liOVS = new ListInfoOVS();
            liOVS.isExternal = acc.doctor.hasNewOVS;
            items.add(liOVS);
        }

        List<ListInfo> reminders = new ArrayList<>();

        // Devices below API level 29 always get the android_update reminder, ahead of the data
        // reminders.
        if (Build.VERSION.SDK_INT < 29) {
            ListInfoUpdateData li = new ListInfoUpdateData();
            li.type = "android_update";
            reminders.add(li);
        }

        ListInfoUpdateData li = getReminderListInfo("data_update");
        if (li != null) {
            reminders.add(li);
        }

        String kid_model = Strings.get("patient_kid_model");
        // The insurance data reminder is checked only when the configured string is exactly
        // "true".
        if (kid_model.equals("true")) {
            li = getReminderListInfo("insurance_data_update");
            if (li != null) {
                reminders.add(li);
            }
        }

        if (!reminders.isEmpty()) {
            ListInfoSubheader subheader = new ListInfoSubheader();
            subheader.icon = "\ue855";
            subheader.name = "my_to_do_title";
            subheader.group = "";
            subheader.classname = "";
            subheader.type = "subheader_light";
            items.add(subheader);

            items.addAll(reminders);
        }

        List<NewsItem> news = NewsItem.loadLast20();
        // The feed subheader is added only when stored news exist, but the archive row below is
        // added regardless.
        if(!news.isEmpty()) {
            ListInfoSubheader subheader = new ListInfoSubheader();
            subheader.icon = "\ue855";
            subheader.name = "my_praxis_feed_title";
            subheader.group = "";
            subheader.classname = "";
            subheader.type = "subheader_light";
            items.add(subheader);
        }

        for (NewsItem n : news) {
            ListInfoNews ln = new ListInfoNews();
            ln.date = n.date;
            ln.title = n.title;
            ln.uid = n.uid;
            ln.image = n.image;
            items.add(ln);
        }

        // add news archive
        if (!Strings.get("app_var").equals("uin")) {
            ListInfoNews ln_archive = new ListInfoNews();
            // Leaves uid unset, so the click handler treats this row as the archive link and opens
            // the archive URL in the browser.
            ln_archive.title = "\uD83D\uDCF0  ARTIKELARCHIV ENTDECKEN  ➔";
            items.add(ln_archive);
        }

        adapter.setItems(items);
        // The adapter holds its own list, so it must be told explicitly that the data changed
        // before the ListView redraws.
        adapter.notifyDataSetChanged();

        if (acc.isReady && acc.doctor != null) {

            // Re-lays out only for a ready account with a doctor, matching the condition the
            // practice row's content depends on.
            rootLo.applyToChildren();
        }
    }

    // request codes: 1236 video chat, 1237 new video chat, 1244 QR code scan
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any result that is not granted returns before anything is dispatched. A denial (-1,
        // PackageManager.PERMISSION_DENIED) for 1236 is first recorded in preferences. An empty
        // grantResults array skips the loop and still dispatches.
        for (int r : grantResults) {
            if (r == -1 && requestCode == 1236) {
                PreferenceStore.getPreferences().edit().putBoolean("user_declines_ovs_permission_in_fragment", true).apply();
            }

            if (r != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        if (requestCode == 1236) {

            Log.d(TAG, "return from videochat permissions");

            Intent intent = new Intent(getActivity(), OVSLobbyActivity.class);
            startActivity(intent);
        }

        if (requestCode == 1237) {

            Log.d(TAG, "return from NEW videochat permissions");

            // Restarts the new video chat flow with a null item now that the permissions are
            // granted.
            new ExternalOVS().onItemClick(this, null);
        }

        if(requestCode == 1244){
            Log.d(TAG, "return from qrcodescan permissions");

            // After a granted QR code scan permission, this opens TeleMedActivity.
            Intent intent = new Intent(getActivity(), TeleMedActivity.class);
            startActivity(intent);
        }


    }
}
