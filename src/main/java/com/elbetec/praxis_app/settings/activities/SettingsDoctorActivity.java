/*
 * Lists the doctors of one group and lets the user pick one. onCreate builds a Yoga layout tree
 * under root: a hidden error view with a retry action, a u0 toggle row when app_var is "kin", and
 * a swipe-to-refresh ListView. Each load runs through DoctorListProvider on the io scheduler and
 * hands its result on the main thread to updateDoctorsList, which fills the adapter or shows the
 * error view, closes the shared progress dialog and lays the tree out again. Tapping a doctor
 * fetches fresh short info and, when that doctor has the app, stores it and opens
 * ConfirmDoctorActivity. The class also acts as a ServiceListItem that adds a change_doctor entry
 * to a settings list and opens a new instance of itself.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.EncryptedSharedPrefService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.activities.ConfirmDoctorActivity;
import com.elbetec.praxis_app.doctors.adapters.DoctorListAdapter;
import com.elbetec.praxis_app.doctors.providers.DoctorListProvider;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YDownloadError;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import common.ServiceLocator;
import common.Strings;

public class SettingsDoctorActivity extends ToolbarActivity implements ServiceListItem, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code used when ConfirmDoctorActivity is opened for a result, which happens only in
     * update mode.
     */
    public static final int REQUEST_SHOW_DOCTOR_INFO = 1802;
    /**
     * Bundle key for the search text across a saved and restored instance state.
     */
    public static final String LASTSEARCHTEXT = "lastSearchText";
    /**
     * Key in the encrypted preferences under which the chosen doctor is stored as
     * "<user_id>_<name>".
     */
    public static final String CURRENT_SELECTED_DOC_ID_NAME = "pa_csdin";

    private ListView list;
    private DoctorListAdapter adapter;
    /**
     * Holds the raw toolbar text, including one- or two-character input that does not trigger
     * filtering.
     */
    private String lastSearchText = "";
    /**
     * Request code the fragment uses in onItemClick when it opens this activity; the result goes
     * back to that fragment, not to onActivityResult here.
     */
    private static final int REQUESTCODE_NEWDOC = 5;
    /**
     * True when an account is already logged in; a confirmed doctor then ends this screen with
     * RESULT_OK instead of opening NewEmailActivity.
     */
    boolean inUpdateMode = false;
    /**
     * Shared by every load: each load assigns a new dialog here, and dismissal reaches only the
     * dialog assigned most recently.
     */
    ProgressDialog progressDialog;
    private YDownloadError downloadErrorView;
    /**
     * Held apart from compositeDisposable so onRefresh can tell whether a refresh is still
     * running.
     */
    Disposable refreshDisposable;
    /**
     * Group passed to every provider load and forwarded to ConfirmDoctorActivity; never null after
     * onCreate.
     */
    private String doctor_group = "";
    static final String TAG = "doc:";
    /**
     * Holds the load subscriptions and the doctors_list message subscription; all are disposed
     * together in onDestroy.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    private SwipeRefreshLayout refreshLayout;

    // kinuerlaubnis layout
    TextLayout u0SelectIcon;
    /**
     * Points at the refresh wrapper, so hiding it hides both the swipe layout and the list inside
     * it.
     */
    private YLayout listView;

    /**
     * Every caller subscribes with observeOn(mainThread), so this always runs on the UI thread. It
     * is the common endpoint for successful loads.
     */
    private void updateDoctorsList(List<DoctorShortInfo> doctors) {
        Log.d(TAG, "updating views");

        // An empty result is shown like a failed download: the error view replaces the list, and
        // the toolbar shows captions because there is nothing to search. The adapter is not
        // touched in this branch.
        if (doctors.size() == 0) {
            downloadErrorView.setDisplay(YogaDisplay.FLEX);
            listView.setDisplay(YogaDisplay.NONE);
            toolbar.showCaptions();
        } else {
            // addAll replaces the adapter's entries, so a second load, such as a refresh or a u0
            // toggle, shows only the new list.
            adapter.addAll(doctors);
            listView.setDisplay(YogaDisplay.FLEX);
            downloadErrorView.setDisplay(YogaDisplay.NONE);
            toolbar.showSearchBar();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Clears the swipe spinner for every load, not just for refreshes.
        this.refreshLayout.setRefreshing(false);

        // Changing a node's display does not move any views by itself, so the tree is recomputed
        // at root's current size and then applied.
        root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
        root.apply();

    }

    /**
     * Supplies one entry for a settings list: the name key change_doctor in group Account, with
     * this class's name so that the entry can be mapped back to this activity.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo info = new ListInfo();
        info.icon = "\ue853";
        info.name = "change_doctor";
        info.group = "Account";
        info.classname = getClass().getName();
        list.add(info);
        return list;
    }

    /**
     * The entry is offered without any condition.
     */
    @Override
    public boolean isAllowed() {
        return true;
    }

    /**
     * Only RESULT_OK is acted on; any other result code keeps this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_SHOW_DOCTOR_INFO is used only in update mode, so an OK result here passes
        // RESULT_OK back to the caller and closes this screen.
        if (requestCode == REQUEST_SHOW_DOCTOR_INFO) {
            if (resultCode == Activity.RESULT_OK) {
                if (!inUpdateMode) {
                    startActivity(new Intent(this, NewEmailActivity.class));
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setInsets();

        toolbar.setTitle(Strings.get("activity_choose_doctor_label"));
        toolbar.setSearchHint(Strings.get("search_doctor_hint"));
        toolbar.setOnTextChangedListener(text -> {
            // The filter only runs from the third character on, or on empty text to bring back
            // the full list. One or two characters leave the last filter result in place.
            if (text.length() > 2 || text.isEmpty()) {
                adapter.getFilter().filter(text);
            }
            // Stored even when no filter ran, so the saved instance state holds exactly what was
            // typed.
            lastSearchText = text;
            if (text.isEmpty()) {
                Log.d(TAG, "lastsearch text is empty");
            }
        });

        // The "GRUPPE" extra selects the group; a missing extra becomes "" so provider calls and
        // the forwarded extra never get null.
        doctor_group = getIntent().getStringExtra("GRUPPE");
        Log.d(TAG, "gruppe: " + doctor_group);
        if (doctor_group == null) {
            doctor_group = "";
        }

        inUpdateMode = AccountInfo.getInstance().isLoggedIn();


        // Watches the app-wide message stream for the account event "410_error" and opens
        // BackendInfoActivity with that code. This subscription goes into the disposables
        // collection inherited from ToolbarActivity, not into compositeDisposable.
        Disposable disposable = ServiceLocator.getInstance().get(AppMessageService.class)
                .getSubject()
                .filter(msg -> {
                    AppMessageEvent evt = ((AppMessageEvent) msg);
                    if (evt.type.equals("account")) {
                        if (evt.message.equals("410_error")) {
                            return true;
                        }
                    }
                    return false;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(msg -> {
                    AppMessageEvent evt = (AppMessageEvent) msg;
                    Intent i = new Intent(SettingsDoctorActivity.this, BackendInfoActivity.class);
                    i.putExtra("error_code", evt.message);
                    startActivity(i);
                });
        disposables.add(disposable);

        // Hidden at first. It is shown on an empty list or on a load error, and its click retries
        // the load.
        downloadErrorView = new YDownloadError(this);
        downloadErrorView.setDisplay(YogaDisplay.NONE);
        // The retry forces a remote load and bypasses whatever the provider would serve locally.
        // Its subscription is held in compositeDisposable.
        downloadErrorView.setOnClickListener(view -> compositeDisposable.add(DoctorListProvider.getInstance().forceLoadRemotely(doctor_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(doctors -> {
                            Log.d(TAG, "got doctors #2: " + doctors.size());

                            updateDoctorsList(doctors);
                        },
                        t -> {
                            Log.e(TAG, "got error by reloading: " + t.getMessage());
                        },
                        () -> {
                            // Completion clears the busy state only when the clicked view is a
                            // GreenButton; the error handler only logs.
                            if (view instanceof GreenButton) {
                                Log.d(TAG, "is green button, unset busy");
                                ((GreenButton) view).setBusy(false);
                            }
                            Log.d(TAG, "doctor loading finished #2");
                        })));
        root.appendChild(downloadErrorView);


        // KINSTYLE
        if (Strings.get("app_var").equals("kin")) {
            YLayout u0SelectLayout = new YLayout();
            root.appendChild(u0SelectLayout);

            u0SelectLayout.setFlexDirection(YogaFlexDirection.ROW);
            u0SelectLayout.setAlignItems(YogaAlign.CENTER);
            u0SelectLayout.setJustifyContent(YogaJustify.SPACE_BETWEEN);

            TextLayout u0SelectText = new TextLayout(this);
            u0SelectText.setWidthPercent(80);
            u0SelectText.setMargin(YogaEdge.LEFT, LayoutDimens.dpToPx(16));
            u0SelectText.setText2(Strings.get("u0_checkbox_caption"));
            u0SelectText.applyStyles("label.darkColored.bold");

            u0SelectLayout.appendChild(u0SelectText);

            u0SelectIcon = new TextLayout(this);
            // Starts in the selected state when the static ChooseRoleActivity.u0 flag is set or
            // the last known account's role is "u0_patient". From then on, the glyph text is what
            // the rest of the code checks.
            if (ChooseRoleActivity.u0 || ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.role.equals("u0_patient")) {
                u0SelectIcon.setText2("\ue834");
            } else {
                u0SelectIcon.setText2("\ue835");
            }

            u0SelectIcon.applyStyles("label.iconMaterial.bigIcon.darkColored");
            // Toggles between the two glyphs. From unselected, it shows the selected glyph, opens
            // a confirmation dialog and, because show() does not block, immediately loads a list
            // filtered to u0 doctors. From selected, it clears the flag and loads the full list.
            u0SelectIcon.view.setOnClickListener(view -> {
                if (u0SelectIcon.getText().equals("\ue835")) {
                    Log.d("u0Button", "button pressed");
                    u0SelectIcon.setText2("\ue834");

                    AlertDialog.Builder u0ConfirmDialog = new AlertDialog.Builder(this);
                    u0ConfirmDialog.setTitle("Bestätigung");
                    u0ConfirmDialog.setMessage(Strings.get("u0_confirmation"));
                    // Confirming only sets the static flag, because the glyph and the filtered
                    // load are already in place.
                    u0ConfirmDialog.setPositiveButton("Bestätigen", (dialog, which) -> ChooseRoleActivity.u0 = true);
                    // Cancelling undoes the selection and loads the unfiltered list. The filtered
                    // load started when the dialog opened may still be running, so the list shown
                    // is that of whichever load finishes last.
                    u0ConfirmDialog.setNegativeButton("Abbrechen", (dialog, which) -> {
                        ChooseRoleActivity.u0 = false;
                        u0SelectIcon.setText2("\ue835");

                        progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Strings.get("progress_dialog_load_doctors"));
                        compositeDisposable.add(DoctorListProvider.getInstance().loadRX(doctor_group)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(doctors -> {
                                            Log.d(TAG, "got doctors: " + doctors.size());

                                            updateDoctorsList(doctors);

                                        },
                                        t -> {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            Log.e(TAG, "error by getting doctors");
                                            t.printStackTrace();
                                            downloadErrorView.setDisplay(YogaDisplay.FLEX);
                                            listView.setDisplay(YogaDisplay.NONE);

                                            root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
                                            root.apply();
                                        },
                                        () -> Log.d(TAG, "doctor loading finished")));



                    });
                    u0ConfirmDialog.show();

                    // Started right after the dialog appears, so the filtered list can arrive
                    // before the user answers.
                    progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Strings.get("progress_dialog_load_doctors"));
                    compositeDisposable.add(DoctorListProvider.getInstance().loadRX(doctor_group)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(doctors -> {
                                        Log.d(TAG, "got doctors: " + doctors.size());

                                        // Keeps only doctors with u0 set. With three doctors of
                                        // which one has u0, one entry is shown; with none, the
                                        // list is empty and updateDoctorsList shows the error
                                        // view.
                                        List<DoctorShortInfo> kinDocList = new ArrayList<>();
                                        for (DoctorShortInfo doctor : doctors) {
                                            if (doctor.u0) {
                                                kinDocList.add(doctor);
                                            }
                                        }

                                        updateDoctorsList(kinDocList);

                                    },
                                    t -> {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        Log.e(TAG, "error by getting doctors");
                                        t.printStackTrace();
                                        downloadErrorView.setDisplay(YogaDisplay.FLEX);
                                        listView.setDisplay(YogaDisplay.NONE);

                                        root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
                                        root.apply();
                                    },
                                    () -> Log.d(TAG, "doctor loading finished")));

                } else if (u0SelectIcon.getText().equals("\ue834")) {
                    u0SelectIcon.setText2("\ue835");
                    ChooseRoleActivity.u0 = false;

                    progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Strings.get("progress_dialog_load_doctors"));
                    compositeDisposable.add(DoctorListProvider.getInstance().loadRX(doctor_group)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(doctors -> {
                                        Log.d(TAG, "got doctors: " + doctors.size());

                                        updateDoctorsList(doctors);

                                    },
                                    t -> {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        Log.e(TAG, "error by getting doctors");
                                        t.printStackTrace();
                                        downloadErrorView.setDisplay(YogaDisplay.FLEX);
                                        listView.setDisplay(YogaDisplay.NONE);

                                        root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
                                        root.apply();
                                    },
                                    () -> Log.d(TAG, "doctor loading finished")));

                }
            });
            u0SelectIcon.setMargin(YogaEdge.ALL, LayoutDimens.dpToPx(16));
            u0SelectLayout.appendChild(u0SelectIcon);
        }


        // Dock des Doktors auswählen:

        refreshLayout = new SwipeRefreshLayout(this);
        // The spinner colours are taken from the color values of the .colored and .darkColored
        // style classes.
        int[] colors = new int[]{StyleManager.getInstance().getIntValue(".colored", "color"),
                StyleManager.getInstance().getIntValue(".darkColored", "color")};
        refreshLayout.setColorSchemeColors(colors);
        // This activity is the refresh listener, so a swipe calls onRefresh.
        refreshLayout.setOnRefreshListener(this);
        YLayout refreshLayoutWrapper = new YLayout(refreshLayout);

        refreshLayoutWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
        // Flex 1 lets the list area take all height left below the error view and the u0 row.
        refreshLayoutWrapper.setFlex(1);

        root.appendChild(refreshLayoutWrapper);

        list = new ListView(this);
        // Dividers and the cache colour hint are turned off, and an empty StateListDrawable is
        // used as the selector, which draws no press highlight.
        list.setDividerHeight(0);
        list.setDivider(null);
        list.setCacheColorHint(0);
        list.setSelector(new StateListDrawable());
        // Item clicks use the adapter's current item, so positions follow the filtered list. A
        // null item is ignored.
        list.setOnItemClickListener((parent, view, position, id) -> {
            final DoctorShortInfo doctor = adapter.getItem(position);
            if (doctor == null) {
                return;
            }

            // The first check uses the list's own data: when neither the doctor nor a colleague
            // has the app, a dialog explains this and no request is made.
            if (!doctor.hasApp && !doctor.collegueHasApp) {
                AlertDialog.Builder b = new AlertDialog.Builder(SettingsDoctorActivity.this);
                b.setTitle(Strings.get("docHasNoApp_title"));
                b.setPositiveButton(Strings.get("ok"), null);
                b.setMessage(Strings.format("docHasNoApp_message", new String[]{doctor.name}));
                b.show();
                return;
            }


            progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Strings.get("progress_dialog_load_doctor"));
            // Fetches fresh short info by id, and the branches below decide on that fresh data
            // rather than on the list entry.
            compositeDisposable.add(DoctorListProvider.getInstance().loadDoctorShortInfo(doctor.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Log.d(TAG, "got doctor: " + info.toXML());

                                // Collects the colleagues that have the app, each after a newline:
                                // with colleagues A (app), B (no app) and C (app), the second
                                // format argument is "\nA\nC".
                                if (!info.hasApp && info.collegueHasApp) {
                                    Log.d(TAG, "doctor has no app, but colleague");
                                    StringBuffer connectColleagues = new StringBuffer();
                                    for (Colleague c : info.colleagues) {
                                        if (c.hasPraxisApp) {
                                            connectColleagues.append('\n');
                                            connectColleagues.append(c.name);
                                        }
                                    }

                                    AlertDialog.Builder b = new AlertDialog.Builder(SettingsDoctorActivity.this);
                                    b.setTitle(Strings.get("docHasNoApp_title"));
                                    b.setPositiveButton(Strings.get("ok"), null);
                                    b.setMessage(Strings.format("docHasNoApp_message_colleagues", new String[]{doctor.name, connectColleagues.toString()}));
                                    b.show();
                                } else if (info.hasApp) {
                                    Intent i = new Intent(SettingsDoctorActivity.this, ConfirmDoctorActivity.class);

                                    i.putExtra("GRUPPE", doctor_group);
                                    i.putExtra("current_step", getIntent().getStringExtra("current_step"));
                                    // The chosen info is put into RegisterDispatcher under
                                    // "selected_doctor" before ConfirmDoctorActivity starts, so it
                                    // is in place when that screen opens.
                                    RegisterDispatcher.getInstance().setValue("selected_doctor", info);

                                    final EncryptedSharedPrefService service = (EncryptedSharedPrefService) ServiceLocator.getInstance()
                                            .get(EncryptedSharedPrefService.class);
                                    // The leading "" forces string concatenation: user_id 42 and
                                    // name "Name" are stored as "42_Name".
                                    service.saveSecureString(CURRENT_SELECTED_DOC_ID_NAME, "" + info.user_id + "_" + info.name);

                                    // In update mode the result comes back through
                                    // onActivityResult; otherwise the confirm screen is simply
                                    // started.
                                    if (inUpdateMode) {
                                        startActivityForResult(i, REQUEST_SHOW_DOCTOR_INFO);
                                    } else {
                                        startActivity(i);
                                    }
                                }


                            },
                            t -> {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                AlertDialog.Builder b = new AlertDialog.Builder(SettingsDoctorActivity.this);
                                b.setTitle(Strings.get("error"));
                                b.setPositiveButton(Strings.get("ok"), null);
                                // The throwable's message is used as a Strings key here, while
                                // onRefresh shows the raw message.
                                b.setMessage(Strings.get(t.getMessage()));
                                b.show();
                            },
                            () -> Log.d(TAG, "loading finished")));

        });
        // The click listener reads the adapter field only when a click happens, so creating the
        // adapter after setting the listener is enough.
        adapter = new DoctorListAdapter(list);


        YLayout listLayout = new YLayout(list);
        listLayout.setFlex(1);

        refreshLayoutWrapper.appendChild(listLayout);

        // Bound only now, so the first load's callbacks, which arrive after onCreate, find
        // listView set.
        listView = refreshLayoutWrapper;

        // Initial load: the dialog opens before subscribing and is closed by updateDoctorsList or
        // by the error handler.
        progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Strings.get("progress_dialog_load_doctors"));
        compositeDisposable.add(DoctorListProvider.getInstance().loadRX(doctor_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(doctors -> {
                            Log.d(TAG, "got doctors: " + doctors.size());

                            // u0 selected -> kindoctors only
                            if (u0SelectIcon != null && u0SelectIcon.getTextView().getText() != null && u0SelectIcon.getText().equals("\ue834")) {
                                List<DoctorShortInfo> kinDocList = new ArrayList<>();
                                for (DoctorShortInfo doctor : doctors) {
                                    if (doctor.u0) {
                                        kinDocList.add(doctor);
                                    }
                                }

                                updateDoctorsList(kinDocList);
                            } else {
                                updateDoctorsList(doctors);
                            }
                        },
                        t -> {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Log.e(TAG, "error by getting doctors");
                            t.printStackTrace();
                            downloadErrorView.setDisplay(YogaDisplay.FLEX);
                            listView.setDisplay(YogaDisplay.NONE);

                            root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
                            root.apply();
                        },
                        () -> {
                            Log.d(TAG, "doctor loading finished");
                        }));

        // show or hide the progress dialog on doctors list messages
        disposable = ServiceLocator.getInstance().get(AppMessageService.class)
                .getSubject()
                .filter(msg -> {
                    AppMessageEvent evt = ((AppMessageEvent) msg);
                    return evt.type.equals("doctors_list");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(msg -> {
                            AppMessageEvent evt = ((AppMessageEvent) msg);
                            if (evt.message.equals("busy")) {
                                progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Strings.get("progress_dialog_load_doctors"));
                            } else {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        },
                        throwable -> {
                        },
                        () -> {
                        });
        compositeDisposable.add(disposable);


        attachLayoutListeners();

        // The layout tree's root view is added as content filling the window.
        addContentView(root.view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        // The load requests subscribed above are held in compositeDisposable; the refresh
        // request is disposed separately.
        compositeDisposable.dispose();
        if (refreshDisposable != null) {
            refreshDisposable.dispose();
        }

        // Disposing stops load callbacks from touching the views of a destroyed activity; a
        // CompositeDisposable that has been disposed also disposes anything added to it later.
        super.onDestroy();
    }

    /**
     * The first pass gives the real size, so the tree is computed with it rather than with root's
     * earlier size.
     */
    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    /**
     * Runs on the instance acting as a settings list item, not on a shown screen. It opens a new
     * SettingsDoctorActivity from the fragment, so the fragment receives the result.
     */
    @Override
    public void onItemClick(Fragment fragment, ListInfo info) {
        Intent i = new Intent(fragment.getActivity(), SettingsDoctorActivity.class);
        fragment.startActivityForResult(i, REQUESTCODE_NEWDOC);
    }

    /**
     * Long clicks on the settings entry do nothing.
     */
    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {

    }

    /**
     * Each size change recomputes the tree at the new size.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "refreshing....");

        // A lambda subscriber counts as disposed once it terminates, so only a refresh still in
        // flight makes later swipes return early.
        if (refreshDisposable != null && refreshDisposable.isDisposed() == false) {
            return;
        }

        refreshDisposable = DoctorListProvider.getInstance().forceLoadRemotely(doctor_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(doctors -> {
                    // Cleared here and again in updateDoctorsList; the second call does nothing
                    // more.
                    this.refreshLayout.setRefreshing(false);

                    // refresh -> kindoctors only
                    if (u0SelectIcon != null && u0SelectIcon.getText() != null && u0SelectIcon.getText().equals("\ue834")) {
                        List<DoctorShortInfo> kinDocList = new ArrayList<>();
                        for (DoctorShortInfo doctor : doctors) {
                            if (doctor.u0) {
                                kinDocList.add(doctor);
                            }
                        }

                        updateDoctorsList(kinDocList);
                    } else {
                        updateDoctorsList(doctors);
                    }
                },
                t -> {
                    // No dialog is shown when isRunning() is false, so an error arriving after the
                    // screen has gone stays silent.
                    if (!isRunning()) {
                        return;
                    }
                    this.refreshLayout.setRefreshing(false);

                    Log.e(TAG, "got error: " + t.getMessage());
                    AlertDialog.Builder b = new AlertDialog.Builder(SettingsDoctorActivity.this);
                    b.setTitle(Strings.get("error"));
                    b.setPositiveButton(Strings.get("ok"), null);
                    b.setMessage(t.getMessage());
                    b.show();
                },
                () -> Log.d(TAG, "refresh finished"));
    }


    /**
     * Runs after onCreate, so the adapter already exists; the list state read from the bundle is
     * handed to the adapter to apply.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(TAG, "onRestoreInstanceState");
        lastSearchText = savedInstanceState.getString(LASTSEARCHTEXT);

        Parcelable state = savedInstanceState.getParcelable("listState");
        if (state != null) {
            adapter.setRestoreState(state);
        }
    }

    /**
     * Saves the raw search text and the ListView's own state under "listState", the keys
     * onRestoreInstanceState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        Log.i(TAG, "onSaveInstanceState");
        out.putString(LASTSEARCHTEXT, lastSearchText);
        out.putParcelable("listState", list.onSaveInstanceState());
        super.onSaveInstanceState(out);
    }


}
