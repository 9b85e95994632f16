/*
 * Shows one stored message in a scrollable Yoga layout and lets the user act on it. onCreate
 * builds the view tree, takes the message id from the intent and calls load, which either shows
 * the local row at once or polls a remote reload until the row appears or about a minute passes.
 * show then fills the labels, decrypts title and body with the chat key, builds attachment
 * captions and decides which of the answer list, confirm button and participate button is visible.
 * The confirm button leads either to a remote confirmation, with an optional chosen answer, or to
 * adding the appointment to a device calendar, which may need a permission round trip and a
 * calendar pick from the lightbox. Every subscription except the remote reload is held in one
 * CompositeDisposable that onDestroy clears.
 */
package com.elbetec.praxis_app.messages.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CheckFileTypeService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.adapters.CalendarAdapter;
import com.elbetec.praxis_app.messages.adapters.CalendarInfo;
import com.elbetec.praxis_app.messages.model.Attachment;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.views.CalendarCell;
import com.elbetec.praxis_app.settings.activities.NewContractActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YTextIconButton;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import network.ReachabilityService;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import storage.PreferenceStore;
import json.JsonBody;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import org.greenrobot.greendao.database.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

/**
 * Its fields hold the built views plus the selection state that show, confirm and the click
 * handlers share; message stays null until load or a background reload finds the row.
 */
public class MessageActivity extends ToolbarActivity {

    /**
     * Intent extra with the local row key (uid) that onCreate reads first; 0 means none was given,
     * and resolveId then tries the "message_id" extra instead.
     */
    public static final String EXTRAS_MESSAGE_ID = "extras_message_id";

    /**
     * Keys for the extras handed to study screens when app_var is "kin"; the uplusecontract branch
     * writes the same key strings literally.
     */
    public static final String EXTRA_STUDY_ID = "com.elbetec.praxis_app.instance.activities.extra.STUDY_ID";
    public static final String EXTRA_FORM_TEMPLATE_ID = "com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID";
    public static final String EXTRA_KID_ID = "com.elbetec.praxis_app.instance.activities.extra.KID_ID";

    /**
     * Null until a local row is found; shouldStopWaiting treats any non-null value as the end of
     * the wait, and it may be assigned from the reload thread.
     */
    Message message;

    private TextLayout dateLbl;
    private TextLayout docName;
    private TextLayout nameLbl;
    private TextLayout textLbl;
    private TextLayout attachmentIconLbl;
    private YLayout radioGroup;
    private YLayout confirmButton;
    private YLayout participateButton;
    private YLayout attachmentsBox;
    /**
     * The running remote reload. reloadOnTick starts a new one only when this is null or disposed,
     * so at most one reload runs at a time; onDestroy disposes it separately because it is not in
     * disposables.
     */
    private Disposable updateSubscription;
    private Boolean loading = false;
    /**
     * Set by the first calendar permission result, whatever its outcome, so confirm_calendar asks
     * the system only once per activity instance.
     */
    private Boolean isPermisstionsRequested = false;
    private int retries = 0;
    private YLayout lightbox;
    private YLayout lightboxTableLo;
    private CalendarAdapter calendarAdapter;
    /**
     * Local primary key of the message; 0 means not yet resolved.
     */
    long id = 0;
    /**
     * Empty means no calendar chosen. It is set silently when only one calendar exists or by a
     * lightbox tap, and it is kept so later saves skip the choice.
     */
    private String selectedCalendarId = "";
    /**
     * Caption of the tapped answer button; empty means nothing is picked yet, which confirm_answer
     * refuses when two or more answers exist.
     */
    private String selectedAnswer = "";

    static final String TAG = "msg:";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int CALENDAR_PERMISSIONS_GRANT_CODE = 17564;
    public static final String[] CALENDAR_PERMISSIONS = new String[]{
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    /**
     * Owns the confirmation, wait, mark-read, participation and download subscriptions so
     * onDestroy stops them all in one call.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    /**
     * A pending confirmation takes priority; only an already confirmed or non-confirmable message
     * with a non-zero appointment_id goes to the calendar flow, and otherwise the tap does
     * nothing.
     */
    public void confirm() {
        if (message.isConfirmable && !message.isConfirmed) {
            confirm_answer();
        } else if(message.appointment_id != 0) {
            confirm_calendar();
        }
    }

    /**
     * With two or more possible answers the chosen caption is sent and an empty choice stops with
     * a hint; with fewer, answer stays null and the confirmation carries no answer.
     */
    private void confirm_answer() {
        ReachabilityService reachabilityService = ServiceLocator.getInstance().get(ReachabilityService.class);

        String answer = null;
        if(message.getPossibleAnswers().size() >= 2) {
            if(selectedAnswer.equals("")) {
                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                dialog.setMessage("Bitte wählen Sie eine Antwortmöglichkeit aus");
                dialog.setPositiveButton(Strings.get("ok"), null);
                dialog.show();
                return;
            }
            else {
                answer = selectedAnswer;
            }
        }

        // The dialog is shown before the asynchronous chain, and each exit path (offline, success,
        // error) dismisses it on the main thread.
        ProgressDialog progressDialog = ProgressDialogHelper.show(this, Strings.get("message_check_progress_text"));
        // Copy into an effectively final local so the lambda below may capture it.
        String finalAnswer = answer;
        // take(1) uses only the current connectivity status, so exactly one confirmation is sent
        // and later status changes do not resend it.
        Disposable confirmSubscription = reachabilityService.observeStatus()
        .take(1L)
        .flatMap(s -> {
            // When offline, the stream completes empty, so the progress dialog is dismissed here.
            if (!s.isConnected()) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(MessageActivity.this, Strings.get("error_no_internet_connection"), Toast.LENGTH_SHORT).show();
                });
                return Observable.empty();
            }
            return Observable.just(s);
        })
        .flatMap(m -> {
            MessageSource messageSource = ServiceLocator.getInstance().get(MessageSource.class);
            return messageSource.confirmRemotely(message, finalAnswer);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(success -> {
            progressDialog.dismiss();

            if (success.status == ActionContext.ResultStatus.SUCCESS) {
                // show() redraws every control from the message's current fields before the
                // success dialog appears.
                show();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(Strings.get("message_check_title"));
                alertDialogBuilder.setMessage(Strings.get("message_check_text"));
                alertDialogBuilder.setPositiveButton(Strings.get("ok"), (dialog, which) -> {
                    dialog.dismiss();
                });
                alertDialogBuilder.show();
            } else {
                // A non-success result is only logged as an event; the user sees no dialog beyond
                // the progress dialog disappearing.
                ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_message_set_confirmed", "message", "not_successfull");
            }
        }, e -> {
            // The raw exception text is shown to the user and also logged as the event value.
            progressDialog.dismiss();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(e.getMessage());
            alertDialogBuilder.setPositiveButton(Strings.get("ok"), null);
            alertDialogBuilder.show();
            // log the error to Firebase
            ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_message_set_confirmed", "message", e.getMessage());
        }, () -> {
            Log.d(TAG, "confirm listener finished");
        });
        // Registered so onDestroy cancels a confirmation still in flight.
        disposables.add(confirmSubscription);
    }

    /**
     * Steps in order: permissions, date parsing, calendar choice, lookup of an existing event,
     * insert when none exists, then one setting row mapping the appointment id to the event id. A
     * return in the choice step leaves the rest to a later confirm call.
     */
    private void confirm_calendar() {
        // Without both calendar permissions the system is asked once; onRequestPermissionsResult
        // then calls confirm again. After that first result a tap without permission just returns.
        if(!MyApplication.instance.isPermitted(CALENDAR_PERMISSIONS)) {
            if(!isPermisstionsRequested)  requestPermissions(CALENDAR_PERMISSIONS, CALENDAR_PERMISSIONS_GRANT_CODE);
            return;
        }

        // The appointment text must match "dd.MM.yyyy HH:mm" and is read as Berlin time; a null
        // parse result stops with an error dialog.
        Date appointment_date = DateHelper.parse(message.appointment_date, "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
        if(appointment_date == null) {
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
            dialog.setMessage(Strings.get("termin_date_is_wrong_error"));
            dialog.setPositiveButton(Strings.get("ok"), null);
            dialog.show();
            return;
        }

        // Only when no calendar is chosen yet: zero calendars stops with a hint, one is taken
        // silently, and several open the lightbox list.
        if(selectedCalendarId.equals("")) {
            List<CalendarInfo> calendarList = CalendarInfo.getAllAvailable(this);

            if(calendarList.size() < 1) {
                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                dialog.setMessage(Strings.get("termin_no_local_calendars"));
                dialog.setPositiveButton(Strings.get("ok"), null);
                dialog.show();
                return;
            }

            if(calendarList.size() == 1) {
                // With exactly one calendar the flow falls through to the save step in the same
                // call.
                CalendarInfo calendarInfo = calendarList.get(0);
                selectedCalendarId = calendarInfo.id;
                Log.d(TAG, "using calendar " + calendarInfo.name + " with id " + calendarInfo.id + " silently");
            }
            else {
                // The list height is capped at 200dp: each row is 42dp plus a hairline, so 3
                // calendars need about 126dp and fit, while 5 need about 210dp and get 200dp with
                // scrolling.
                calendarAdapter.reload(calendarList);
                float cellsheight = LayoutDimens.dp(200);
                float cellHeight = LayoutDimens.dpFloat(42.0f) + LayoutDimens.hairline();
                float contentHeight = calendarList.size() * cellHeight;
                if(contentHeight < cellsheight) {
                    lightboxTableLo.setHeight(cellHeight * calendarList.size());
                }
                else {
                    lightboxTableLo.setHeight(cellsheight);
                }
                // The lightbox becomes visible and the layout is recalculated; the method returns,
                // and onCalendarItemClicked resumes the save through confirm once the user picks.
                lightbox.setDisplay(YogaDisplay.FLEX);
                root.calculateForActivity(this);
                root.apply();
                return;
            }
        }
        else Log.d(TAG, "calendar id: " + selectedCalendarId + " is already selected!");

        if(!selectedCalendarId.equals("")) {
            long startTime = appointment_date.getTime();
            // Searches instances in the 30-minute window starting at the appointment, using the
            // shown title as search text, so a repeated tap reuses the found event instead of
            // adding a duplicate.
            Cursor calendarCursor = CalendarContract.Instances.query(
                    getContentResolver(),
                    new String [] {CalendarContract.Instances._ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_ID},
                    startTime, startTime + DateUtils.MINUTE_IN_MILLIS * 30,
                    nameLbl.getText()); // the shown, decrypted title

            String eventId = "";
            // No match: a 30-minute event is inserted into the chosen calendar, with title and
            // description taken from the labels and the event zone set to Europe/Berlin.
            if(calendarCursor.getCount() <= 0) {

                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, appointment_date.getTime());
                values.put(CalendarContract.Events.DTEND, appointment_date.getTime() + DateUtils.MINUTE_IN_MILLIS * 30);
                values.put(CalendarContract.Events.TITLE, nameLbl.getText());
                values.put(CalendarContract.Events.DESCRIPTION, textLbl.getText());
                values.put(CalendarContract.Events.CALENDAR_ID, selectedCalendarId);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Berlin");
                Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                // The event id is the last segment of the returned URI; if the insert returns null
                // it stays empty, and that empty id is still stored below.
                if(eventUri != null) eventId = eventUri.getLastPathSegment();
                Log.d(TAG, "event created with id " + eventId);
            }
            else {
                // A match exists: the first row's EVENT_ID is appended to the empty string, giving
                // its decimal text.
                calendarCursor.moveToFirst();
                int event_id_position = calendarCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
                eventId += calendarCursor.getLong(event_id_position);
            }


            DaoSession daoSession;
            try {
                // On a session failure the event already written to the calendar stays, but no
                // setting row is stored and the user sees no dialog.
                daoSession = DBHolder.getInstance().getDefSession();
            } catch (Exception e) {
                Log.d(TAG,"Can not get instance of DBHolder " + e.getMessage());
                ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error by saving appointment", "error", e.getMessage());
                return;
            }

            Database db = daoSession.getMessageDao().getDatabase();

            try {
                // Delete and insert share one transaction, so at most one "message_appointment"
                // row exists per appointment id; any exception skips setTransactionSuccessful, and
                // endTransaction in finally rolls back.
                db.beginTransaction();

                daoSession.getSettingDao().queryBuilder()
                        .where(SettingDao.Properties.Type.eq("message_appointment"),
                            SettingDao.Properties.Key.eq(message.appointment_id.toString()))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities(); // remove a previously stored entry for this appointment

                // Row with type "message_appointment", key equal to the appointment id and value
                // equal to the calendar event id.
                Setting setting = new Setting();
                setting.type = "message_appointment";
                setting.key = message.appointment_id.toString();
                setting.value = eventId;

                daoSession.getSettingDao().insert(setting);
                db.setTransactionSuccessful();

                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                dialog.setMessage(Strings.get("termin_insert_success"));
                dialog.setPositiveButton(Strings.get("ok"), null);
                dialog.show();

                // Redraws the controls so getCalendarStatus is asked again about whether the
                // calendar button still applies.
                show();
            } catch (Exception e) {
                Log.d(TAG,"Can not save appointment in local SQLite db " + e.getMessage());
                ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error by saving appointment", "error", e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Predicate for takeUntil on the one-second interval: it ends the wait once message is set or
     * on tick 61, and takeUntil still passes that last tick downstream before completing.
     */
    private boolean shouldStopWaiting(Long tick) {
        Log.d(TAG, "act: tick: " + tick);
        if(tick > 60 || message != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the background scheduler after a remote reload. The id is resolved again because the
     * intent's server-side message_id may only match a local row once the sync has stored it. A
     * loaded message ends the wait on the next tick, and onWaitFinished shows it on the main thread.
     */
    private void onReloadFinished(MessageDao dao, String json) {
        // Logs the reload's JSON result; the value itself is not parsed here.
        Log.d(TAG, "act: reload finished with code: "+ json);
        resolveId();
        message = dao.load(id);
    }

    /**
     * Errors whose text equals the localized no-internet string, and errors with no message, are
     * only logged locally; other errors are also sent as an event.
     */
    private static void onReloadFailed(Throwable error) {
        String message = error.getMessage();
        if(message != null){
            if(!message.equals(Strings.get("error_no_internet_connection"))) {
                ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_by_loading_message", "message", "cannot load from server: " + message);
            }
        }

        Log.d(TAG, "act: remote request failed: " + message);
    }

    private static void onReloadCompleted() {
        Log.d(TAG, "remote request finished");
    }

    /**
     * Ticks 0, 5, 10 and so on start a reload if none is running. The tick is returned unchanged
     * so onWaitTick still sees every tick after this side effect.
     */
    private Long reloadOnTick(MessageDao dao, Long tick) {
        if (tick % 5 == 0) {  // every 5 seconds
            if(updateSubscription == null || updateSubscription.isDisposed()) {
                Log.d(TAG, "act: starting remote request");
                // The reload's callbacks run on its own new thread, so onReloadFinished assigns
                // message there and the next shouldStopWaiting check sees the result.
                updateSubscription = ServiceLocator.getInstance().get(MessageSource.class)
                        .reloadRemotelyRX(false)
                        .subscribeOn(Schedulers.newThread())
                        .subscribe(json -> {onReloadFinished(dao, json);}, e -> {onReloadFailed(e);}, () -> {onReloadCompleted();});
            }
            else {
                Log.d(TAG, "message service is busy, wait");
            }
        }
        return tick;
    }

    /**
     * The user chose to keep waiting: the busy indicator returns while the interval keeps polling.
     */
    private void onWaitAccepted(DialogInterface dialog, int which) {
        dialog.dismiss();
        showBusy();
    }

    /**
     * Finishing the activity leads to onDestroy, which stops the interval and any running reload.
     */
    private void onWaitCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private AlertDialog currentDialog = null;
    /**
     * Only tick 4, about four seconds in and just before the second reload at tick 5, swaps the
     * busy indicator for a wait-or-cancel dialog; any dialog already shown is dismissed first.
     */
    private void onWaitTick(Long time) {
        if(time == 4) {
            hideBusy();

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(Strings.get("msg_need_wait"));
            dialog.setPositiveButton(Strings.get("wait"), (dialogInterface, i) -> onWaitAccepted(dialogInterface, i));
            dialog.setNegativeButton(Strings.get("cancel"), (dialogInterface, i) -> onWaitCancelled(dialogInterface, i));
            if(currentDialog != null && currentDialog.isShowing()) currentDialog.dismiss();
            currentDialog = dialog.show();
        }
    }

    /**
     * An error ends the wait stream without calling onWaitFinished, and nothing is shown here.
     */
    private static void onWaitError(Throwable e) {
    }

    private void onLoadFailedConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Runs on the main thread when takeUntil completes, either because the message arrived or
     * because tick 61 was reached; the wait dialog is closed before showing the message or the
     * failure dialog.
     */
    private void onWaitFinished() {
        Log.d(TAG, "act: wait process finished");
        hideBusy();
        if(currentDialog != null && currentDialog.isShowing()) currentDialog.dismiss();
        if (message != null) {
            show();
        }else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(Strings.get("msg_cannot_be_loaded"));
            // Confirming the failure dialog closes the activity.
            dialog.setPositiveButton(Strings.get("ok"), (dialogInterface, i) -> onLoadFailedConfirmed(dialogInterface,i));
            currentDialog = dialog.show();
        }
    }

    /**
     * The busy indicator is shown first and hidden on every path that shows content; a database
     * failure is logged as an event and closes the activity.
     */
    private void load() {
        showBusy(null, "");

        MessageDao dao;
        try {
            dao = DBHolder.getInstance().getDefSession().getMessageDao();
        } catch (Exception e) {
            ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_by_loading_message", "message", "cannot get db: " + e.getMessage());
            finish();
            return;
        }
        message = dao.load(id);
        if (message == null) {
            Log.d(TAG, "act: message could not be loaded, trying to refetch from server");
            // Ticks start at 0 right away, one per second, on an io thread; backpressure drops
            // extra ticks, the map may start a reload, and observeOn moves the dialog callbacks to
            // the main thread.
            Disposable disposable = Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .takeUntil(this::shouldStopWaiting)
                    .onBackpressureDrop()
                    .map(tick -> {return reloadOnTick(dao, tick);}) // starts a remote reload every 5 seconds
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onWaitTick, MessageActivity::onWaitError, this::onWaitFinished);
            disposables.add(disposable);

            if(!loading) {
                Log.d(TAG, "trying to reload messages in MessageActivity");
                loading = true;

            }
        }else {
            // The row exists locally, so the screen is filled at once without any remote request.
            hideBusy();
            show();
        }
    }

    /**
     * Only when id is still 0 and the intent carries "message_id": looks up the local row whose
     * server-side Message_id matches and takes its uid. No match or any query exception leaves id
     * at 0.
     */
    private void resolveId() {
        if(id == 0 && getIntent().hasExtra("message_id")) {
            Long messageId = getIntent().getExtras().getLong("message_id", 0);
            Log.d(TAG, "act: Resolving correct ID: given ID: " + id + " requested messageID: " + messageId);
            try {
                List<Message> list = DBHolder.getInstance().getDefSession().getMessageDao()
                        .queryBuilder()
                        .where(MessageDao.Properties.Message_id.eq(messageId)).limit(1)
                        .list();
                if(list.size() != 0) {
                    id = list.get(0).getUid();
                    Log.d(TAG, "act: got resolved ID: " + id);
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Same path as a tap on the confirm button, so it handles both answers and calendar saves.
     */
    private void onConfirmClicked(View v) {
        confirm();
    }

    private void onParticipateClicked(View v) {
        // confirmText holds the JSON action; a NULL parse result shows a retry-later toast and
        // sends nothing.
        JsonBody json = JsonBody.parse(message.confirmText);
        if(json.type != JsonBody.Type.NULL){
            // The participation report runs in the background while setGotoAction navigates at
            // once without waiting for it.
            participateAnswer();
            setGotoAction(json);
        }
        else{
            Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only taps on CalendarCell rows count. The chosen row is marked checked and its id stored,
     * and after 300 ms the lightbox hides and confirm resumes the calendar save with that id.
     */
    private void onCalendarItemClicked(AdapterView<?> adapterView, View cellView, int index, long l) {
        if(cellView instanceof CalendarCell) {
            CalendarInfo choice = (CalendarInfo) calendarAdapter.getItem(index);
            Log.d(TAG, "got calendar: " + choice.name + " with ID: " + choice.id);
            calendarAdapter.setChecked(choice.name);
            selectedCalendarId = choice.id;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getLightbox(MessageActivity.this).setDisplay(YogaDisplay.NONE);
                    root.calculateForActivity(MessageActivity.this);
                    root.apply();
                    confirm();
                }
            }, 300);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen requires either a token from AuthTokenService, or an account token while the
        // legacy exchange flag is unset; otherwise the user is told to sign in again and the
        // activity closes.
        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        AuthToken authToken = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken();
        boolean legacyFlag = PreferenceStore.getPreferences().getBoolean("exchange_legacyToken_success", false);
        if (authToken == null && (legacyFlag || account.token == null || account.token.isEmpty())) {
            Toast.makeText(this, "Passwort bitte nochmal eingeben und zu NACHRICHTEN gehen", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // check if we should clear all the notifications
        Intent intent = getIntent();
        // Set by callers that want all message notifications removed when this screen opens.
        boolean shouldClearNotifications = intent.getBooleanExtra("clear_notifications", false);
        if (shouldClearNotifications) {
            NotificationBuilder.getInstance().clearMessages();
        }

        toolbar.setTitle(Strings.get("tab_messages"));

        // The scroll view holds date, doctor, attachment icon, title, body and attachments; sc
        // flexes to fill the height left over by the answer list and buttons appended to root
        // below it.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(0xffffffff);
        YLayout sc = new YLayout(scrollView);

        root.appendChild(sc);
        sc.setFlex(1);
        sc.setOverflow(YogaOverflow.SCROLL);
        sc.setFlexDirection(YogaFlexDirection.COLUMN);
        sc.setAlignItems(YogaAlign.STRETCH);

        YLayout content = new YLayout(this);
        sc.appendChild(content);
        content.setPadding(YogaEdge.TOP, LayoutDimens.dp(21));
        content.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        dateLbl = new TextLayout(this);
        content.appendChild(dateLbl);
        dateLbl.applyStyles("label.date");

        docName = new TextLayout(this);
        content.appendChild(docName);
        docName.applyStyles("label.grayLabel");

        attachmentIconLbl = new TextLayout(this);
        attachmentIconLbl.setText2("\ue226");
        attachmentIconLbl.applyStyles("label.icon.iconMaterial.bigIcon.almostblack");
        content.appendChild(attachmentIconLbl);
        // Absolutely positioned at the top right, over the text column, and hidden until show
        // finds attachments.
        attachmentIconLbl.setPositionType(YogaPositionType.ABSOLUTE);
        attachmentIconLbl.setPosition(YogaEdge.TOP, LayoutDimens.dp(24));
        attachmentIconLbl.setPosition(YogaEdge.RIGHT, LayoutDimens.dp(19));
        attachmentIconLbl.setWidth(LayoutDimens.dp(32));
        attachmentIconLbl.setHeight(LayoutDimens.dp(32));
        attachmentIconLbl.setDisplay(YogaDisplay.NONE);

        nameLbl = new TextLayout(this);
        content.appendChild(nameLbl);
        nameLbl.applyStyles("label.header1.black");
        nameLbl.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(10));
        nameLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        textLbl = new TextLayout(this);
        content.appendChild(textLbl);
        textLbl.applyStyles("label.black");
        textLbl.getTextView().setId(View.generateViewId());
        textLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        attachmentsBox = new YLayout(this);
        content.appendChild(attachmentsBox);
        attachmentsBox.setFlexDirection(YogaFlexDirection.COLUMN);
        attachmentsBox.setAlignItems(YogaAlign.FLEX_START);
        attachmentsBox.setPadding(YogaEdge.TOP, LayoutDimens.dp(10));

        YLayout space = new YLayout(this);
        content.appendChild(space);
        space.setHeight(LayoutDimens.dp(21));

        // The answer list and both buttons sit below the scroll area so they stay visible; all
        // start hidden and show decides which appear.
        radioGroup = new YLayout(this);
        root.appendChild(radioGroup);
        radioGroup.setFlexDirection(YogaFlexDirection.COLUMN);
        radioGroup.setAlignItems(YogaAlign.STRETCH);
        radioGroup.applyStyles(".lightGrayBackground");
        radioGroup.setDisplay(YogaDisplay.NONE);

        confirmButton = new YLayout(new GreenButton(this));
        root.appendChild(confirmButton);
        confirmButton.setMinHeight(LayoutDimens.dp(48));
        confirmButton.setDisplay(YogaDisplay.NONE);
        confirmButton.view.setOnClickListener(this::onConfirmClicked);

        participateButton = new YLayout(new GreenButton(this));
        root.appendChild(participateButton);
        participateButton.setMinHeight(LayoutDimens.dp(48));
        participateButton.setDisplay(YogaDisplay.NONE);
        participateButton.view.setOnClickListener(this::onParticipateClicked);

        // lightbox
        lightbox = new YLayout(this);
        StyleManager.getInstance().applyStyles(lightbox.view, ".lightbox_bg");
        root.appendChild(lightbox);
        lightbox.setDisplay(YogaDisplay.NONE);
        lightbox.setPositionType(YogaPositionType.ABSOLUTE);
        lightbox.setPosition(YogaEdge.VERTICAL, 0);
        lightbox.setPosition(YogaEdge.HORIZONTAL, 0);
        lightbox.setAlignItems(YogaAlign.CENTER);
        lightbox.setFlexDirection(YogaFlexDirection.COLUMN);
        lightbox.setJustifyContent(YogaJustify.CENTER);
        lightbox.view.setTranslationZ(200);

        // dialog box
        YLayout lightboxTable = new YLayout(this);
        lightboxTable.view.setBackgroundColor(Color.WHITE);

        lightbox.appendChild(lightboxTable);
        // The card takes the full width, up to 320dp on wider screens.
        lightboxTable.setWidthPercent(100);
        lightboxTable.setMaxWidth(LayoutDimens.dp(320));
        lightboxTable.setFlexDirection(YogaFlexDirection.COLUMN);
        lightboxTable.setAlignItems(YogaAlign.STRETCH);

        YLayout header = new YLayout(this);
        StyleManager.getInstance().applyStyles(header.view, "navigation-bar");
        lightboxTable.appendChild(header);
        header.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        header.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));
        TextLayout headerLabel = new TextLayout(this);
        headerLabel.setText2(Strings.get("termin_calendar_select"));
        StyleManager.getInstance().applyStyles(headerLabel.view, "label.header2.white");
        header.appendChild(headerLabel);

        // A list with no dividers and an empty selector drawable, so taps show no default
        // highlight; its 200dp height is replaced by confirm_calendar.
        ListView tableLo = new ListView(this);
        StyleManager.getInstance().applyStyles(tableLo, "app-background");
        tableLo.setDivider(null);
        tableLo.setDividerHeight(0);
        tableLo.setCacheColorHint(Color.TRANSPARENT);
        tableLo.setSelector(new StateListDrawable());
        calendarAdapter = new CalendarAdapter();
        tableLo.setAdapter(calendarAdapter);
        tableLo.setOnItemClickListener(this::onCalendarItemClicked);
        lightboxTableLo = new YLayout(tableLo);
        lightboxTableLo.setHeight(LayoutDimens.dp(200));
        lightboxTable.appendChild(lightboxTableLo);

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(-1, -1));

        // The direct row id comes first, and resolveId only consults "message_id" when this yields
        // 0.
        id = getIntent().getExtras().getLong(EXTRAS_MESSAGE_ID, 0);
        resolveId();

        load();
    }

    @Override
    protected void onDestroy() {
        // clear disposes every held subscription while keeping the container usable; the remote
        // reload is disposed separately.
        disposables.clear();
        if(updateSubscription != null && !updateSubscription.isDisposed()) {
            updateSubscription.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Recomputes the Yoga tree for the new size and pushes the frames onto the views.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    /**
     * Recomputes every label and control from the current message; called on first load, after a
     * wait finishes, after a successful confirmation and after a calendar save. It needs a
     * non-null message.
     */
    private void show() {
        // Shown in German format in the device's time zone, while appointment dates are parsed as
        // Berlin time.
        dateLbl.setText2(DateHelper.format(message.date, "dd.MM.yyyy HH:mm", Locale.GERMANY, TimeZone.getDefault()));

        // The doctor line appears only in the "ains" variant and only when doctor_id is non-empty.
        if(!message.doctor_id.equals("") && Strings.get("app_var").equals("ains")) {
            docName.setText2(message.doctor_id);
            docName.setDisplay(YogaDisplay.FLEX);
        }
        else {
            docName.setDisplay(YogaDisplay.NONE);
        }


        // Decrypt message if it's encrypted
        SecretKey chatKey = null;

        try {
            chatKey = ChatAndroidKeystore.getKey();
        } catch (Exception e) {
            // no key available, show the text as it is
        }

        // Decrypt nameLabel if possible
        String displayName = message.name;
        // If the key is permanently invalidated, the title and the content can no longer be
        // decrypted and are shown empty. The handler is called only from the title path.
        if (chatKey != null)
            try {
                displayName = ChatAndroidKeystore.decrypt(displayName, chatKey);
            } catch (KeyPermanentlyInvalidatedException e) {
                ChatAndroidKeystore.handleKeyInvalidation();
                displayName = "";
            } catch (Exception e) {
                // decryption failed, keep the title as it is
                Log.e("MessageActivity", "Error decrypting message title: " + e.getMessage());
            }
        nameLbl.setText2(displayName);
        // The text length changed, so the node is marked for remeasure before the next layout
        // pass.
        nameLbl.dirty(); // Forced recalc

        // Decrypt contentLabel if possible
        String content = message.content;
        if (chatKey != null)
            try {
                content = ChatAndroidKeystore.decrypt(content, chatKey);
            } catch (KeyPermanentlyInvalidatedException e) {
                content = "";
            } catch (Exception e) {
                // decryption failed, keep the content as it is
                Log.e("MessageActivity", "Error decrypting message title: " + e.getMessage());
            }
        // Entities are unescaped before link detection so that escaped URLs become clickable; the
        // text is also selectable.
        Spanned displayContent = StringHelper.detectLinks(StringHelper.unescapeEntities(content));
        textLbl.setText2(displayContent);
        textLbl.dirty(); // Forced recalc
        textLbl.getTextView().setTextIsSelectable(true);
        BetterLinkMovementMethod.linkify(7, textLbl.getTextView());

        List<Attachment> attachments = message.getAttachments();

        // The attachment list is rebuilt on every show, removing old children first, so repeated
        // calls do not duplicate captions.
        if(attachments != null && !attachments.isEmpty()) {
            attachmentIconLbl.setDisplay(YogaDisplay.FLEX);
            attachmentsBox.setDisplay(YogaDisplay.FLEX);
            attachmentsBox.removeChildren();
            for(ListIterator<Attachment> i = attachments.listIterator(); i.hasNext();) {
                Attachment attachment = i.next();

                CaptionLayout cv = new CaptionLayout(this);
                ShadowImage bg = new ShadowImage();
                bg.backgroundColor = 0xffffffff;
                bg.borderColor = StyleManager.getInstance().getIntValue("label.lightGray", "color");
                bg.borderRadius = LayoutDimens.dp(5);
                bg.borderWidth = LayoutDimens.hairline();
                cv.applyCaptionStyles("label.gray");
                cv.setBackground(bg);
                cv.setCaption(attachment.getName(), false);
                // Each listener captures its own attachment, so a tap downloads the matching file.
                cv.setOnClickListener(v -> onAttachmentClicked(attachment, v));

                YLayout attachmentView = cv.getLayout();
                attachmentView.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));
                attachmentView.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(5));
                attachmentView.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(10));

                attachmentsBox.appendChild(attachmentView);
            }
        }
        else {
            attachmentIconLbl.setDisplay(YogaDisplay.NONE);
            attachmentsBox.setDisplay(YogaDisplay.NONE);
        }
        //calendar event status
        String calendarStatus = message.getCalendarStatus(this);
        boolean need_calendar = calendarStatus.equals("not_saved");
        Log.d(TAG, "got event calendar status: " + calendarStatus + ", need calendar button? " + need_calendar);

        // Cases: pending with two or more answers and no "go_directly_to" gives the answer list
        // and an "answer" button; pending with "go_directly_to_" gives the participate button
        // only; other pending cases caption the confirm button with confirmText; non-pending with
        // "go_directly_to" gives participate; otherwise the calendar button appears when not
        // saved, else no button.
        if (message.isConfirmable && !message.isConfirmed) {
            confirmButton.setDisplay(YogaDisplay.FLEX);

            List<String> possibleAnswers = message.getPossibleAnswers();
            if (possibleAnswers.size() >= 2 && !message.confirmText.contains("go_directly_to")) {
                List<YTextIconButton> items = new ArrayList<>();

                // show() runs again after a calendar save, so the old buttons are removed first.
                View.OnClickListener onChoiceListener = v -> onAnswerSelected(items, v);
                radioGroup.removeChildren();

                for (String answer:possibleAnswers) {
                    YTextIconButton rada = new YTextIconButton(this);
                    items.add(rada);
                    rada.setCaption(answer);
                    rada.applyCaptionStyles("label.almostblack");
                    rada.setIcon("\ue81d");
                    rada.applyIconStyles("label.iconCamera.bigIcon.smileyGray");
                    rada.setOnClickListener(onChoiceListener);
                    rada.setHapticFeedbackEnabled(true);
                    YLayout radaLo = new YLayout(rada);
                    radioGroup.appendChild(radaLo);
                    radaLo.setMargin(YogaEdge.TOP, LayoutDimens.hairline());
                }
                radioGroup.setDisplay(YogaDisplay.FLEX);
                ((GreenButton) confirmButton.view).setCaption(Strings.get("answer"));
            }
            else {
                radioGroup.setDisplay(YogaDisplay.NONE);

                if (message.confirmText.contains("go_directly_to_")) {
                    participateButton.setDisplay(YogaDisplay.FLEX);
                    confirmButton.setDisplay(YogaDisplay.NONE);
                    setParticipateBtn();
                }
                else {
                    ((GreenButton) confirmButton.view).setCaption(message.confirmText);
                }
            }
        }
        else {
            if ((message.confirmText.contains("go_directly_to"))) {
                participateButton.setDisplay(YogaDisplay.FLEX);
                setParticipateBtn();
            }
            else {
                if(need_calendar) {
                    radioGroup.setDisplay(YogaDisplay.NONE);
                    ((GreenButton) confirmButton.view).setCaption(Strings.get("add_to_local_calendar"));
                    confirmButton.setDisplay(YogaDisplay.FLEX);
                }
                else {
                    radioGroup.setDisplay(YogaDisplay.NONE);
                    confirmButton.setDisplay(YogaDisplay.NONE);
                }
            }
        }

        // Recalculates layout at the current root size so the display changes above take effect
        // immediately.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());

        // While isRead is false each show sends a mark-read request; its outcome is only logged.
        if (!message.isRead) {
            Disposable disposable = ServiceLocator.getInstance().get(MessageSource.class).markReadRX(message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(m -> {
                    Log.d(TAG, "marked as read successfully: " + m.message);
                }, error ->{
                    ServiceLocator.getInstance().get(FirebaseService.class).logEvent("message_setproperty_markread_error", "error", error.getMessage());
                }, () -> {
                    Log.d(TAG, "mark as read finished");
                });
            disposables.add(disposable);
        }
    }

    /**
     * Only non-empty extensions in the allowed list proceed, and they ask for confirmation before
     * downloading; any other name shows the not-allowed dialog.
     */
    private void onAttachmentClicked(Attachment attachment, View v) {
        CheckFileTypeService checkFileTypeService =  ServiceLocator.getInstance().get(CheckFileTypeService.class);
        String fileExtension = Utils.getFileExtension(attachment.getName());
        Log.d(TAG, "attachment extension: " + fileExtension);

        if (fileExtension != null && !fileExtension.isEmpty() && checkFileTypeService.getAllowedExtensions().contains(fileExtension)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Strings.get("attachment_download_confirmation"));
            builder.setTitle(Strings.get("attachment_download_confirmation_title"));
            builder.setNegativeButton(2131887080, null);
            builder.setPositiveButton(R.string.download, (dialog, which) -> {
                Toast.makeText(this, Strings.get("wait_message"), Toast.LENGTH_SHORT).show();
                // The chain starts with a WAIT-status context carrying url, name and the "ma"
                // cnuid that the download call receives.
                Disposable disposable = Observable.just(new ActionContext("go", ActionContext.ResultStatus.WAIT)
                    .put("url", attachment.getUrl())
                    .put("name", attachment.getName())
                    .put("cnuid", "ma"))
                .subscribeOn(Schedulers.io())
                .map(item -> {
                    String url = (String)item.get("url");
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {  // relative url: prefix it with the API base url
                        // A leading slash is dropped before concatenation, so "/files/a.pdf"
                        // becomes the base URL followed by "files/a.pdf".
                        url = url.startsWith("/") ? url.substring(1) : url;
                        item.put("url", ServiceLocator.getInstance().get(NetworkingService.class).getApiBaseUrl() + url);
                    }
                    return item;
                })
                .flatMap(item -> {
                    String url = (String)item.get("url");
                    String cnuid = (String)item.get("cnuid");
                    String name = (String)item.get("name");
                    Log.d(TAG, "got url: " + url);
                    return NetworkManager.downloadFileRxWiHeadersWith401ErrorHandling(url, cnuid)
                            .doOnNext(result -> {
                                // The attachment name is copied onto each download result so later
                                // steps have it.
                                result.put("name", name);
                            });
                })
                .flatMap(item -> {
                    if (item.status == ActionContext.ResultStatus.SUCCESS) {
                        // The download leaves its bytes in the cache under the "hash" name; they
                        // are copied into external app storage under the attachment name, then
                        // into the downloads area.
                        String hash = (String)item.get("hash");
                        File file = new File(getCacheDir().getAbsoluteFile() + "/" + hash);
                        if (file.exists()) {
                            InputStream in = new FileInputStream(file);
                            // resolveInsideDir rejects names that resolve outside the external
                            // files directory, and its exception reaches the error callback.
                            File downloadedFile = resolveInsideDir(getExternalFilesDir(null), attachment.getName());
                            OutputStream out = new FileOutputStream(downloadedFile);
                            byte[] buffer = new byte[8192];
                            int length;
                            while ((length = in.read(buffer)) > 0) {
                                out.write(buffer, 0, length);
                            }

                            // MediaStore is used on Android 10 and later, and a direct file copy
                            // on older versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                Utils.saveToDownloadsWithMediaStore(downloadedFile, getContentResolver(), Utils.getMimeType(attachment.getName()));
                            else Utils.saveToDownloadsWithFile(downloadedFile);

                            // The "hash" entry is replaced by a FileProvider content URI, which
                            // the subscriber reads as the file to share, and the cache copy is
                            // then deleted.
                            Uri tmp = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.uin.fileprovider", downloadedFile);
                            item.put("hash", tmp);
                            file.delete();
                        }
                    }
                    return Observable.just(item);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> {
                    // WAIT-status items produce no UI; only SUCCESS and ERROR results are handled.
                    if(item.status == ActionContext.ResultStatus.WAIT) return;
                    if(item.status == ActionContext.ResultStatus.SUCCESS) {
                        Log.d(TAG, "download completed, share it!");
                        try {
                            Uri tempFile = (Uri)item.get("hash");
                            shareUri(tempFile, this, checkFileTypeService);
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Exception while trying to write file for sharing: " + e.getMessage());
                            AlertDialog hardError = new AlertDialog.Builder(this).create();
                            hardError.setTitle("Error");
                            hardError.setMessage(e.getMessage());
                            hardError.show();
                        }
                    }
                    else if(item.status == ActionContext.ResultStatus.ERROR) {
                        AlertDialog error = new AlertDialog.Builder(this).create();
                        error.setTitle("Error");
                        Integer code = (Integer)item.get("code");
                        // A missing code is shown as 0, so the support line reads the message text
                        // followed by 0.
                        if(code == null) {
                            code = 0;
                        }
                        error.setMessage(Strings.get("attachment_download_error") + "\n\nFür Support-Anfrage: " + item.message + " " + code);
                        error.show();
                    }
                }, e -> {
                    Log.e(TAG, "got error " + e.getMessage());
                    AlertDialog error = new AlertDialog.Builder(this).create();
                    error.setTitle("Error");
                    error.setMessage(Strings.get("attachment_download_error") + "\n\nFür Support-Anfrage: " + e.getMessage());
                    error.show();
                }, () -> {
                    // finished
                    Log.d(TAG, "download finished");
                });
                disposables.add(disposable);
            });
            builder.show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Strings.get("not_allowed_extension"));
            builder.setNegativeButton(R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Compares canonical paths: the target must lie under the base path plus a separator. For
     * example, with base /data/files, the name "../x" resolves to /data/x and throws IOException.
     */
    private static File resolveInsideDir(File baseDir, String name) throws IOException {
        File base = baseDir != null ? baseDir : new File("");
        File target = new File(baseDir, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid attachment name: " + name);
        }
        return target;
    }

    /**
     * Every answer icon is reset to gray and only the tapped one is colored, so just one answer
     * looks selected; its caption becomes the answer that confirm_answer sends.
     */
    private void onAnswerSelected(List<YTextIconButton> items, View view) {
        for(YTextIconButton rada:items) {
            rada.applyIconStyles("label.iconCamera.bigIcon.smileyGray");
        }
        ((YTextIconButton) view).applyIconStyles("label.iconCamera.bigIcon.colored");
        selectedAnswer = ((YTextIconButton)view).getCaption();
    }

    private void participateAnswer() {
        // Same single-status connectivity check as confirm_answer but without a progress dialog;
        // nothing here switches back to the main thread, so the callbacks only log.
        Disposable disposable = ServiceLocator.getInstance().get(ReachabilityService.class).observeStatus()
                .take(1L)
                .flatMap(this::checkConnection)
                .flatMap(this::sendParticipation)
                .subscribeOn(Schedulers.io())
                .subscribe(MessageActivity::onParticipationResult, MessageActivity::onParticipationError,
                        MessageActivity::onParticipationCompleted);
        disposables.add(disposable);
    }

    private void showNoConnectionToast() {
        Toast.makeText(this, Strings.get("error_no_internet_connection"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Offline: the toast is posted to the UI thread and an empty stream completes the chain
     * without sending anything.
     */
    private ObservableSource<ReachabilityService.ReachabilityStatus> checkConnection(ReachabilityService.ReachabilityStatus s) {
        if (!s.isConnected()) {
            runOnUiThread(() -> {
                showNoConnectionToast();
            });
            return Observable.empty();
        }
        return Observable.just(s);
    }

    private ObservableSource<ActionContext> sendParticipation(ReachabilityService.ReachabilityStatus m) {
        MessageSource messageSource = ServiceLocator.getInstance().get(MessageSource.class);
        // The participation is reported as a confirmation with the fixed answer
        // "click_on_participate".
        return messageSource.confirmRemotely(message, "click_on_participate");
    }

    private static void onParticipationResult(ActionContext success) {
        if (success.status != ActionContext.ResultStatus.SUCCESS) {
            ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_message_set_confirmed", "message", "not_successfull");
        }
    }

    private static void onParticipationError(Throwable error) {
        // log the error to Firebase
        ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_message_set_confirmed", "message", error.getMessage());
    }

    private static void onParticipationCompleted() {
        Log.d(TAG, "confirm listener finished");
    }

    /**
     * Turns the JSON action into an Intent. "android_tg" names a class under com.elbetec.praxis_app.
     * Studies check whether consent was signed, and contracts and patients fall back to built-in
     * activities. When no intent can be built, an update prompt is shown instead of navigating.
     */
    private void setGotoAction(JsonBody json) {
        Intent intent = null;
        String action = json.get("action").asString();

        String androidRedirectionUrl = json.get("android_tg").asString();
        String destinationTg = "com.elbetec.praxis_app." + androidRedirectionUrl;

        // Branches are tested in order, so an action such as "go_uplusecontract" takes this second
        // branch even though it also contains "contract".
        if (action.contains("study")) {
            int studyId = 0;
            int patientId = 0;
            int formId = 0;
            boolean hasSigned = false;

            String studyServiceClass = "com.elbetec.praxis_app.studies.controller.FormOverviewController";

            // The form sync is started and not stored in disposables, so closing this screen does
            // not stop it.
            ServiceLocator.getInstance().get(StudiesService.class)
                    .syncAllForms().subscribeOn(Schedulers.io())
                    .subscribe();

            studyId = json.get("study_id").asInt();
            patientId = json.get("kid_id").asInt();
            formId = json.get("template_id").asInt();

            // Study 9 consults the account's contract statement for this patient with type "20":
            // signed goes to the overview, and an unsigned statement prepares NewContractActivity;
            // other studies rely only on the stored consent flag.
            switch(studyId) {
                case 9:
                    String lastSigned = "study" + 9 + "_consent_key";
                    hasSigned = PreferenceStore.getPreferences().getBoolean(lastSigned, false);

                    Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
                    if(account.isReady) {
                        ContractStatement stmt = account.findSignableContractStatement(patientId + "", "20");
                        if(stmt != null && stmt.signed) {
                            hasSigned = true;
                            studyServiceClass = "com.elbetec.praxis_app.studies.controller.FormOverviewController";
                        }
                        else {
                            if(stmt != null) {
                                intent = new Intent(this, NewContractActivity.class);
                                intent.putExtra("praxis_app_contract_id_extra", stmt.id);
                            }
                            hasSigned = false;
                        }
                    }
                    break;
                default:
                    lastSigned = "study" + studyId + "_consent_key";
                    hasSigned = PreferenceStore.getPreferences().getBoolean(lastSigned, false);
                    break;
            }

            // Without consent, and unless the study is 7 or 8, the info screen opens first;
            // otherwise the "kin" variant opens MainFormActivity and other variants keep the
            // overview class.
            if (!hasSigned && studyId != 7 && studyId != 8)
                studyServiceClass = "com.elbetec.praxis_app.coronababy.form.ProbandInfoActivity";
            else {
                if(Strings.get("app_var").equals("kin"))
                    studyServiceClass = "com.elbetec.praxis_app.coronababy.form.MainFormActivity";
            }

            try {
                // An intent already built by the study 9 branch is kept; extras are ints plus a
                // string kid id for "kin" and longs elsewhere.
                if(intent == null) intent = new Intent(MessageActivity.this, Class.forName(studyServiceClass));
                if(Strings.get("app_var").equals("kin")) {
                    intent.putExtra(EXTRA_STUDY_ID, studyId);
                    intent.putExtra(EXTRA_KID_ID, patientId + "");
                    intent.putExtra(EXTRA_FORM_TEMPLATE_ID, formId);
                }
                else {
                    intent.putExtra("study_id", studyId);
                    intent.putExtra("kid_id", (long) patientId);
                    intent.putExtra("template_id", (long) formId);
                }
            } catch (ClassNotFoundException e) {
                Toast.makeText(MessageActivity.this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                Log.d(TAG, "gotostudy: class name not found");
            }
        } else if(action.contains("uplusecontract")){
            int patientId = json.get("kid_id").asInt();
            int studyId = json.get("study_id").asInt();

            // The configured class is used when it exists, with UPlusEContractActivity as the
            // fallback; in the "kin" variant an account with both an upluse patient and an upluse
            // kid always gets UPlusEContractActivity.
            Class<?> destinationClass = null;
            try {
                destinationClass = Class.forName(destinationTg);
                intent = new Intent(this, destinationClass);
            } catch (ClassNotFoundException e) {
                intent = new Intent(this, UPlusEContractActivity.class);
            }

            if(Strings.get("app_var").equals("kin")) {

                boolean hasUplusePatient = false;
                boolean hasUpluseKid = false;
                Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
                for(Patient patient : account.patients) {
                    if(patient.relationship.equals("upluse_patient")) {
                        hasUplusePatient = true;
                    }
                    else if(patient.relationship.equals("upluse_kid")) {
                        hasUpluseKid = true;
                    }
                }

                if(hasUplusePatient && hasUpluseKid) {
                    intent = new Intent(this, UPlusEContractActivity.class);
                }

            }

            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID", studyId);
            intent.putExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID", String.valueOf(patientId));
            intent.putExtra("ue_origin_trigger_extra", "MessageActivity");
        }
        else if (action.contains("contract")) {
            int contractId = 0;
            contractId = json.get("id").asInt();

            // No fallback exists here, so a missing class leads to the toast and then the update
            // prompt.
            try {
                Class<?> destinationClass = Class.forName(destinationTg);
                intent = new Intent(MessageActivity.this, destinationClass);
                intent.putExtra("praxis_app_contract_id_extra", Integer.toString(contractId));
            } catch (ClassNotFoundException e) {
                Toast.makeText(MessageActivity.this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                Log.d(TAG, "gotocontract: class name not found");
            }
        }
        else if(action.contains("patient")) {
            // A missing class falls back to the personal data settings, which receive the due-date
            // flag.
            try {
                Class<?> destinationClass = Class.forName(destinationTg);
                intent = new Intent(this, destinationClass);
            } catch (ClassNotFoundException e) {
                intent = new Intent(this, SettingsPersonalDataActivity.class);
            }
            intent.putExtra("pa_due_date_needs_to_be_added", true);
        }

        // When an intent was built, the target opens and this screen closes; otherwise an update
        // prompt offers the app's store page, built from the package name.
        if(intent != null) {
            startActivity(intent);
            finish();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
            String updateUrl = "https://play.google.com/store/apps/details?id=" + MessageActivity.this.getPackageName();

            builder.setMessage(Strings.get("update_required_message"));
            builder.setTitle(Strings.get("update_required"));
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton("Zum Google Play", (dialog, which) -> {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                startActivity(storeIntent);
                dialog.cancel();
            });
            builder.show();
        }

    }

    private void setParticipateBtn(){
        // The account is reloaded here, ahead of a tap that may need its patients or contract
        // statements.
        ServiceLocator.getInstance().get(AccountSource.class).reload();

        JsonBody json = JsonBody.parse(message.confirmText);
        String action = "";
        if(json.type != JsonBody.Type.NULL){
            String actionHeader = json.get("action").asString();
            if(actionHeader != null){
                // The caption key is built from the last underscore segment of the action; for
                // example "go_directly_to_study" gives "study", and the key "to_study" is used if
                // it exists, otherwise "OK".
                String[] arrOfStr = actionHeader.split("_");
                action = arrOfStr[arrOfStr.length-1];
            }
        }
        if(!action.isEmpty() && Strings.has("to_" + action)){
            ((GreenButton)participateButton.view).setCaption(Strings.get("to_" + action));
        }
        else{
            ((GreenButton) participateButton.view).setCaption("OK");
        }
    }

    /**
     * The MIME type decides the action: PDF, CSV and Excel open for viewing when some app handles
     * them and fall back to send; images open for viewing; MP3 is sent; anything else is shared
     * only if its type is in the allowed list.
     */
    private void shareUri(Uri savedAs, Context context, CheckFileTypeService checkFileTypeService) {
        Intent shareIntent;
        shareIntent = new Intent();
        boolean allowedToShare = true;
        String mimeType = NetworkManager.getMimeType(savedAs);

        shareIntent.putExtra(Intent.EXTRA_STREAM, savedAs);
        shareIntent.setType(mimeType);
        Log.d(TAG, "sharing mime type: " + mimeType);
        if (mimeType.equals("application/pdf") || mimeType.contains("comma-separated-values") || mimeType.contains("csv") || mimeType.contains("vnd.ms-excel")) {
            shareIntent.setAction(Intent.ACTION_VIEW);
            // check for an app that can open it
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
            if (resInfo.isEmpty()) {
                shareIntent.setAction(Intent.ACTION_SEND);
            }
            else {
                Log.d(TAG, "there is pdf reader");
                shareIntent.setData(savedAs);
            }
            allowedToShare = true;
        }
        else if (mimeType.contains("image/")) {
            shareIntent.setAction(Intent.ACTION_VIEW);
            shareIntent.setData(savedAs);
            allowedToShare = true;
        }
        else if (mimeType.equals("audio/mpeg")) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("audio/mpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, savedAs);
            allowedToShare = true; // share mp3 files
        }
        else allowedToShare = checkFileTypeService.getAllowedMimeTypes().contains(mimeType);

        if(allowedToShare) {
            // The read grant lets the receiving app open the FileProvider URI; the chooser is
            // titled with the file name.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, savedAs.getLastPathSegment()));
        }
        else {
            Toast.makeText(context, Strings.get("file_not_allowed"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for this code, granted or not, marks the request as made and retries confirm;
        // if permission is still missing, confirm_calendar then returns silently.
        if(requestCode == CALENDAR_PERMISSIONS_GRANT_CODE) {
            isPermisstionsRequested = true;
            confirm();
        }
    }

    /**
     * Accessor used by the delayed Runnable in onCalendarItemClicked to reach the lightbox.
     */
    static YLayout getLightbox(MessageActivity activity) {
        return activity.lightbox;
    }
}
