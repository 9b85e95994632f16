/*
 * Keeps the locally stored chat messages in step with the backend and handles the crypto around
 * them. reloadRX fetches the chat list while online, upserts each item as a Chat row, then fetches
 * every referenced key bundle and decrypts that bundle's stored messages. The text is then
 * re-wrapped with the device key. sync and sync2 upload rows that still have id 0, encrypting them
 * with the latest key bundle when one is available, and then rewrite them with the server's id and
 * data. markReadRemotely sends a read timestamp and marks the row read. Steps pass data through
 * ActionContext string keys, and three flags keep reloads and syncs from overlapping.
 */
package com.elbetec.praxis_app.chat;

import common.ActionContext;
import common.ServiceLocator;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.ChatDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import storage.PreferenceStore;

import json.JsonBody;

import network.ReachabilityService;
import network.RequestHeaders;

import xml.XmlResponse;

import crypto.CryptoUtils;

import util.ListUtils;

import org.greenrobot.greendao.AbstractDao;

import de.elbetec.libs.common.RuntimeError;

import java.io.File;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ChatService {
    private static final String TAG = "ChatService";
    /**
     * Set when sync or sync2 is called while a sync is already running. The finishing sync clears
     * it and starts exactly one more run, so any number of calls made during a run collapse into a
     * single re-run.
     */
    private boolean retrySyncRequired = false;
    /**
     * True from the start of a sync until onSyncFinished or onSync2Result clears it, or until
     * sync2's doOnError does; while true, new sync requests only set retrySyncRequired.
     */
    private boolean syncActive = false;
    /**
     * Single-thread executor, so the subscription work of successive sync chains is started on one
     * dedicated thread, one after another.
     */
    private final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    /**
     * Allows only one reload chain at a time. reloadRX sets it atomically, and only the doFinally
     * of the chain it returns clears it again, when that chain terminates or is disposed.
     */
    private final AtomicBoolean isReloadActive = new AtomicBoolean(false);

    public ChatService() {
        Log.d(TAG, "chat initialized");
        // Listens for key events for the whole lifetime of the service and wipes all chats on the
        // io scheduler. The disposable goes into the application-wide container rather than being
        // held here.
        Disposable keyListener = ServiceLocator.getInstance().get(AppMessageService.class)
                .getSubject()
                .filter(it -> isKeyEvent((AppMessageEvent) it))
                .observeOn(Schedulers.io())
                .subscribe(it -> onKeyInvalidated((AppMessageEvent) it));
        MyApplication.instance.disposables.add(keyListener);
    }

    /**
     * Delegates to the String overload with the decimal form of the id.
     */
    public static String buildDir(Long id) {
        return buildDir(String.valueOf(id));
    }

    /**
     * Spreads files over nested folders keyed by the id's characters, creates that folder if
     * needed, and returns the relative path, always ending in a slash. For example, "12345" gives
     * photos/1/2/345/ and "7" gives photos/0/7/. The id must not be null.
     */
    public static String buildDir(String id) {
        if (id.length() < 2) {
            // Left-pads to width 2 with spaces and then turns the spaces into zeros, so "7"
            // becomes "07" and an empty id becomes "00". Two characters are needed because of the
            // two substring calls below.
            id = String.format("%1$2s", id).replace(' ', '0');
        }
        String letters1 = id.substring(0, 1);
        String letters2 = id.substring(1, 2);
        String letters3 = id.length() > 2 ? id.substring(2) : "";
        // The slash is added only when a third segment exists, so the path never contains a double
        // slash, and callers can append a file name directly.
        if (!letters3.isEmpty()) letters3 += "/";
        String path = "photos/" + letters1 + "/" + letters2 + "/" + letters3;
        File dirr = new File(PreferenceStore.resolvePath(path));
        // mkdirs' result is not checked; the relative path is returned whether or not the folder
        // could be created.
        if (!dirr.exists()) dirr.mkdirs();
        return path;
    }

    /**
     * Returns every stored chat, oldest first. Any exception gives an empty list, so an empty
     * result may also mean the query failed.
     */
    public List<Chat> loadAll() {
        Log.d(TAG, "in load All (Chat)");

        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            List<Chat> remoteChat = session.getChatDao().queryBuilder().orderAsc(ChatDao.Properties.Date).list();
            return remoteChat;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Wraps the chat in a WAIT context and flat-maps it into the PUT request. The local row is
     * updated inside the request chain itself (doOnNext in buildMarkReadRequest), not by the
     * subscriber.
     */
    public Observable markReadRemotelyRX(Chat item) {
        ActionContext initial = new ActionContext("start", ActionContext.ResultStatus.WAIT).put("chat", item);
        return Observable.just(initial)
                .flatMap(it -> stepMarkRead((ActionContext) it));

    }

    /**
     * Fire-and-forget variant on the io scheduler. Success and completion handlers do nothing; an
     * error is only logged with the chat id.
     */
    public void markReadRemotely(Chat item) {
        Log.d("MyChatFragment", "markReadOnElement: " + item.id);
        Disposable disposable = markReadRemotelyRX(item)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (result) -> {
                            stepMarkReadDone((ActionContext) result);
                        },
                        (e) -> {
                            stepMarkReadError(item, (Throwable) e);
                        },
                        () -> {
                            noopMarkReadComplete();
                        }
                );
        MyApplication.instance.disposables.add(disposable);
    }

    /**
     * Reload pipeline: take the last ready account, continue only if the first network status is
     * connected, then GET the chats. Parse and save them, fetch each referenced key bundle and
     * decrypt that bundle's messages, then collect the bundle results into a list. Finally post
     * update events and emit one context with hasNewChats and newItems. If parsing failed, the
     * bundle list is empty, but the events are still posted and a context is still emitted.
     */
    public Observable reloadRX(boolean all) {
        // getAndSet makes check and set one atomic step. A concurrent caller gets an empty
        // Observable that completes at once without emitting.
        if (isReloadActive.getAndSet(true)) {
            Log.d(TAG, "Reload is already active, skipping this request.");
            return Observable.empty();
        }

        // Offline or without a ready account, the chain completes without emitting anything and
        // doFinally still resets the flag.
        return ServiceLocator.getInstance().get(AccountSource.class)
                .getLastReadyAccount()
                .flatMap(it -> stepObserveAccount((Account) it))
                .flatMap(acc -> buildGetChatsRequest(all, acc))
                .map(it -> stepParseChats((ActionContext) it))
                .flatMap(parsed -> Observable.wrap(stepFetchBundleKeys((ActionContext) parsed))
                        .doOnNext(it -> stepReloadCrypto((ActionContext) it))
                        .toList()
                        .toObservable()
                        .doOnNext(it -> stepLogReload((List<ActionContext>) it))
                        .map(it -> stepMergeHasNew((ActionContext) parsed)))
                .doFinally(() -> clearReloadFlag());
    }

    /**
     * Runs reloadRX on the io scheduler. Success may post new_chat_messages, errors are logged to
     * the Firebase service, and completion is only logged.
     */
    public void reloadRemotely(boolean all) {
        Disposable disposable = reloadRX(all)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (won) -> {
                            stepReloadRemotelySuccess((ActionContext) won);
                        },
                        (e) -> {
                            stepReloadRemotelyError((Throwable) e);
                        },
                        () -> {
                            logReloadCompleted();
                        }
                );
        MyApplication.instance.disposables.add(disposable);
    }

    public void sync() {
        // A call during a running sync does not start a second one; it schedules a single re-run
        // through onSyncFinished.
        if (syncActive) {
            retrySyncRequired = true;
            Log.d(TAG, "sync is busy, scheduling re-update");
            return;
        }
        syncActive = true;
        // Both the error handler and the completion handler call onSyncFinished, so the busy flag
        // is always released however the chain ends.
        Disposable disposable = syncRX()
                .subscribeOn(scheduler)
                .subscribe(
                        (won) -> {
                            stepSyncSuccess((ActionContext) won);
                        },
                        (e) -> {
                            stepSyncError((Throwable) e);
                            onSyncFinished();
                        },
                        () -> onSyncFinished()
                );
        MyApplication.instance.disposables.add(disposable);
    }

    /**
     * Same gating as sync, but the caller gets the Observable to subscribe to. The busy flag is
     * set already at call time. On the success path onSync2Result clears it and may chain another
     * sync2 inside the flatMap; errors clear it in doOnError.
     */
    public Observable sync2() {
        if (syncActive) {
            retrySyncRequired = true;
            Log.d(TAG, "sync is busy, scheduling re-update");
            return Observable.empty();
        }
        syncActive = true;
        return syncRX()
                .subscribeOn(scheduler)
                .flatMap(it -> stepSync2(this, (ActionContext) it))
                .doOnError(e -> syncActive = false);
    }

    /**
     * Bulk-deletes all chat rows with a single statement, which bypasses the entity cache. The
     * session's identity scope is then cleared so stale cached Chat objects are not handed out
     * afterwards. Exceptions are swallowed, leaving whatever rows remain.
     */
    public void clean() {
        Log.d(TAG, "deleting all chat messages from database");
        try {
            DaoSession defSession = DBHolder.getInstance().getDefSession();
            defSession.getChatDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
            defSession.clear();
        } catch (Exception e) {
        }
    }

    /**
     * This method and the step methods below are static one-line forwarders used as lambda targets
     * in the Rx chains; they only delegate to the named helpers.
     */
    private static void stepMarkReadResult(Chat item, ActionContext it) {
        handleMarkReadResult(item, it);
    }

    private static void stepMarkReadDone(ActionContext it) {
        noopMarkReadResult(it);
    }

    private static void stepMarkReadError(Chat item, Throwable it) {
        logMarkReadError(item, it);
    }

    private static ObservableSource stepMarkRead(ActionContext ctx) {
        return buildMarkReadRequest(ctx);
    }

    private static void stepSyncSuccess(ActionContext it) {
        onSyncResult(it);
    }

    /**
     * Static, so it receives the instance explicitly to reach the instance method onSync2Result,
     * which touches the sync flags.
     */
    private static ObservableSource stepSync2(ChatService chatService, ActionContext it) {
        return chatService.onSync2Result(it);
    }

    private static void stepSyncError(Throwable it) {
        onSyncError(it);
    }

    private static void stepReloadRemotelySuccess(ActionContext it) {
        onRemoteReloaded(it);
    }

    private static void stepReloadCrypto(ActionContext ctx) {
        reportCrashlyticsKeys(ctx);
    }

    private static void stepReloadRemotelyError(Throwable it) {
        onReloadError(it);
    }

    private static void stepLogReload(List<ActionContext> it) {
        logReloadFinished(it);
    }

    private static ActionContext stepMergeHasNew(ActionContext it) {
        return mergeHasNewChats(it);
    }

    private static ActionContext stepParseChats(ActionContext ctx) {
        return parseChatsResponse(ctx);
    }

    private static ObservableSource stepAccountOrEmpty(Account acc, ReachabilityService.ReachabilityStatus status) {
        return accountOrEmpty(acc, status);
    }

    private static ObservableSource stepObserveAccount(Account it) {
        return observeAccountStatus(it);
    }

    private static ObservableSource stepLoadPending(ActionContext ctx) {
        return loadPendingChats(ctx);
    }

    private static ObservableSource stepSyncRX(ActionContext init) {
        return syncRXStep(init);
    }

    private static ObservableSource stepSyncRX10(ActionContext row) {
        return buildUploadRequest(row);
    }

    private static ActionContext stepCollectUploaded(List<ActionContext> it) {
        return collectUploadedChats(it);
    }

    private static ObservableSource stepFetchBundleKeys(ActionContext it) {
        return fetchBundleKeys(it);
    }

    private static ObservableSource stepFetchKeyBundle(Boolean hasNew, Long it) {
        return fetchKeyBundle(hasNew, it);
    }

    private static void noopMarkReadResult(ActionContext it) {
        //empty
    }

    private static void logMarkReadError(Chat item, Throwable it) {
        Log.d("MyChatFragment", "markReadOnElement: " + item.id + ", error: " + it.getMessage());
    }

    private static void noopMarkReadComplete() {
        //empty
    }

    /**
     * Only a SUCCESS context changes the database. It marks the Chat stored under chat as read and
     * saves it; any other status leaves the row as it was.
     */
    private static void handleMarkReadResult(Chat item, ActionContext it) {
        if (it.status == ActionContext.ResultStatus.SUCCESS) {
            Log.d("MyChatFragment", "markReadOnElement " + item.id + " done");
            Chat remoteChat = (Chat) it.get("chat");
            remoteChat.isRead = 1;
            DBHolder.getInstance().getDefSession().getChatDao().save(remoteChat);
        }
    }

    /**
     * Stores a read_at header under request, with the current time formatted for the Europe/Berlin
     * zone, and PUTs it to the chat's id. The returned contexts pass through unchanged after the
     * local row update in doOnNext.
     */
    private static ObservableSource buildMarkReadRequest(ActionContext ctx) {
        Chat chat = (Chat) ctx.get("chat");
        String dateStr = DateHelper.format(new Date(), "dd.MM.yyy HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getTimeZone("Europe/Berlin"));
        ctx.put("request",
                new RequestHeaders()
                        .addHeader("[chat]read_at", dateStr));
        //and put remote request down the stream
        ServiceLocator service = ServiceLocator.getInstance();
        NetworkingService networking = service.get(NetworkingService.class);
        // The networking service takes the context and emits result contexts. Other steps in this
        // class read code and xml from such results.
        return networking.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/chats/" + chat.id, "new_access_token", ctx)
                .doOnNext(it -> stepMarkReadResult(chat, (ActionContext) it));
    }

    /**
     * Only these two message names trigger a full wipe of local chats; every other app message is
     * filtered out before the io hop.
     */
    private static boolean isKeyEvent(AppMessageEvent it) {
        return it.message.equals("pa_key_invalidated") || it.message.equals("security_key_scanned");
    }

    private void onKeyInvalidated(AppMessageEvent it) {
        Log.e(TAG, "Received key invalidation event. Wiping all local chat data.");
        clean();
    }

    /**
     * An empty result when offline means no request is built downstream and the reload chain
     * simply completes.
     */
    private static ObservableSource accountOrEmpty(Account acc, ReachabilityService.ReachabilityStatus networkStatus) {
        return networkStatus.isConnected() ? Observable.just(acc) : Observable.empty();
    }

    /**
     * take(1) evaluates only the current status; the chain does not wait for connectivity to
     * return.
     */
    private static ObservableSource observeAccountStatus(Account it) {
        //takes the first network status and passes the account along only when connected
        return ServiceLocator.getInstance().get(ReachabilityService.class).observeStatus()
                .take(1L)
                .flatMap(n -> stepAccountOrEmpty(it, (ReachabilityService.ReachabilityStatus) n));
    }

    /**
     * Sends all as a true/false header and keeps the account under account, because
     * parseChatsResponse compares message authors with its userId.
     */
    private static ObservableSource buildGetChatsRequest(boolean all, Object it) {
        ActionContext ctx = new ActionContext("get_chats");
        ctx.put("account", it);
        //put request
        String allStr = all ? "true" : "false";
        ctx.put("request", new RequestHeaders().addHeader("all", allStr));
        //run request
        ServiceLocator service = ServiceLocator.getInstance();
        NetworkingService networking = service.get(NetworkingService.class);
        return networking.performBackendRequestWith401ErrorHandling("GET", "patient_api/v2/chats", "new_access_token", ctx);
    }

    /**
     * Turns a chat-list response into saved Chat rows. Earlier errors pass through unchanged; a
     * code above 200, a missing xml or an XML error body set ERROR and return. Otherwise each item
     * is upserted by server id. It also collects new rows, rows that just became read, and the
     * distinct key bundle ids.
     */
    private static ActionContext parseChatsResponse(ActionContext ctx) {
        if (ctx.status == ActionContext.ResultStatus.ERROR)
            return ctx;
        // Unboxing cast: the context must carry an Integer under code at this point, or the cast
        // throws.
        int code = (int) ctx.get("code");
        Account acc = (Account) ctx.get("account");
        // Any status above 200 counts as failure; only codes up to 200 reach the parsing below.
        if (code > 200) {
            ctx.status = ActionContext.ResultStatus.ERROR;
            return ctx;
        }
        XmlResponse response = (XmlResponse) ctx.get("xml");
        if (response == null) {
            ctx.status = ActionContext.ResultStatus.ERROR;
            ctx.message = "cannot parse server response";
            return ctx;
        }
        Throwable error = XMLHelper.responseError(response);
        if (error != null) {
            ctx.status = ActionContext.ResultStatus.ERROR;
            ctx.message = error.getMessage();
            return ctx;
        }
        //parsing here (only if 200 and no error content from server)
        ctx.status = ActionContext.ResultStatus.SUCCESS;

        //and process here
        DaoSession defSession = DBHolder.getInstance().getDefSession();
        AbstractDao chatDao = defSession.getChatDao();
        ArrayList<Chat> newElements = new ArrayList<>();
        ArrayList<Chat> updatedElements = new ArrayList<>();
        Set<Long> bundles = new HashSet<>();
        for (XmlResponse item : response.getItems()) {
            long id = Long.parseLong(item.getText("id"));
            // A message counts as read exactly when the server sends a non-empty read-at value.
            boolean read = !item.getText("read-at").isEmpty();
            List<Chat> list = chatDao.queryBuilder().where(ChatDao.Properties.Id.eq(id)).limit(1).list();
            Chat dbChatRecord = null;
            if (list == null || list.isEmpty()) {
                dbChatRecord = new Chat();
                dbChatRecord.id = id;
                newElements.add(dbChatRecord);
            } else {
                dbChatRecord = list.get(0);
                // Only existing rows that flip from unread to read are collected. For example, a
                // stored row with isRead 0 and a non-empty read-at is added, while a row already
                // at 1 is not, although it is still overwritten. New rows are counted in
                // newElements regardless of their read state.
                if (read && (dbChatRecord.isRead == 0)) {
                    updatedElements.add(dbChatRecord);
                }
            }
            dbChatRecord.text = item.getText("content");
            Log.d(TAG, "content received");
            // Server timestamps carry a zone offset and are parsed with a UTC default zone, unlike
            // the Berlin-zone time sent when marking read.
            dbChatRecord.date = DateHelper.parse(item.getText("created-at"), "yyyy-MM-dd'T'HH:mm:ssZZZ", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
            dbChatRecord.isRead = read ? 1 : 0;
            String author = item.getText("author");
            // Any author other than the logged-in user is treated as the doctor, and their id is
            // stored as doctorID.
            if (!author.equals(acc.userId)) {
                dbChatRecord.isDoctor = 1;
                dbChatRecord.doctorID = author;
            } else {
                dbChatRecord.isDoctor = 0;
            }
            dbChatRecord.attachment_name = item.getText("filename");
            dbChatRecord.attachment = item.getText("filepath");
            // Rows built from the server are always marked delivered, which separates them from
            // locally composed rows.
            dbChatRecord.isDelivered = 1;
            String bundleId = item.getText("key_bundle_id");
            // Encrypted text is stored as received; it is decrypted later by
            // reportCrashlyticsKeys. The Set makes sure each bundle is fetched once even when many
            // messages share it. If the id cannot be parsed, the row stays flagged as encrypted
            // but its bundle is not fetched.
            if (!bundleId.isEmpty()) {
                dbChatRecord.isEncrypted = true;
                try {
                    dbChatRecord.keyBundleId = Long.parseLong(bundleId);
                    bundles.add(dbChatRecord.keyBundleId);
                } catch (NumberFormatException ignored) {
                    Log.e(TAG, "update: cannot parse key bundle id");
                }
            } else {
                // Plain server text is unescaped and then wrapped with the device key. Without a
                // device key, or when encryption throws, the row keeps the unescaped plain text.
                dbChatRecord.isEncrypted = false;
                dbChatRecord.keyBundleId = null;
                //when data not encrypted on the server -> encrypt it here
                dbChatRecord.text = StringHelper.unescapeEntities(dbChatRecord.text);
                SecretKey secretKey = ChatAndroidKeystore.getKey();
                if (secretKey != null) {
                    //encrypt with phone secret
                    try {
                        dbChatRecord.text = ChatAndroidKeystore.encrypt(dbChatRecord.text, secretKey);
                    } catch (Exception e) {
                        Log.e(TAG, "update: cannot locally encrypt fromserverunencrypted text");
                    }
                }
            }
            // save inserts or updates depending on whether the row already exists.
            chatDao.save(dbChatRecord);
        }
        // Newly read rows count as new here too, so hasNewChats is true if either list is
        // non-empty.
        if (!newElements.isEmpty() || !updatedElements.isEmpty()) {
            ctx.put("hasNewChats", true);
        } else {
            ctx.put("hasNewChats", false);
        }
        ctx.put("updatedItems", updatedElements);
        ctx.put("newItems", newElements);
        ctx.put("bundle_ids", bundles);
        return ctx;
    }

    /**
     * Each bundle request gets a fresh WAIT context carrying hasNewChats, so the flag travels with
     * every bundle result.
     */
    private static ObservableSource fetchKeyBundle(Boolean hasNew, Long it) {
        ActionContext ctx = new ActionContext("autocreated", ActionContext.ResultStatus.WAIT);
        ctx.put("hasNewChats", hasNew);
        ServiceLocator service = ServiceLocator.getInstance();
        CryptoService crypto = service.get(CryptoService.class);
        return crypto.getKeyBundle(it, ctx);
    }

    /**
     * A failed parse yields no bundle requests and only logs the message. Bundle requests are
     * merged with flatMap, so their results may arrive in any order.
     */
    private static ObservableSource fetchBundleKeys(ActionContext it) {
        Boolean hasNewChats = (Boolean) it.get("hasNewChats");
        if (it.status != ActionContext.ResultStatus.SUCCESS) {
            Log.d(TAG, it.message);
            return Observable.empty();
        }
        Object itt = it.get("bundle_ids");
        if (itt instanceof Set) {
            Set<Long> bundles = (Set<Long>) itt;
            Log.d(TAG, "update: got bundle ids here");
            return Observable.fromIterable(bundles)
                    .flatMap(it3 -> stepFetchKeyBundle(hasNewChats, (Long) it3));
        } else {
            return Observable.empty();
        }
    }

    /**
     * Despite its name, this does the decryption of the bundle's messages. It first sets
     * diagnostic keys on Crashlytics and requires the patient private key in the context and the
     * symmetric key in KeystoreService; without either it records an error and decrypts nothing.
     * Then it decrypts each encrypted row of the bundle with the bundle key, re-wraps the text
     * with the device key and saves the row.
     */
    private static void reportCrashlyticsKeys(ActionContext it) {
        //decrypts the stored messages of the bundle and reports the crypto state to Crashlytics
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Reset to no for every bundle, so the keys always reflect the bundle currently being
        // processed.
        crashlytics.setCustomKey("gotKey", "no");
        crashlytics.setCustomKey("gotBundle", "no");
        ActionContext ctx = it;
        // Account details are reported only when the bundle context carries an Account under acc.
        Account acc = (Account) ctx.get("acc");
        if (acc != null) {
            crashlytics.setCustomKey("account", acc.userId);
            if (acc.doctor != null) {
                crashlytics.setCustomKey("doctor", acc.doctor.userID);
            }
        }
        Long bundleId = (Long) ctx.get("bundle_id");
        // -1 is reported when the context has no bundle id.
        crashlytics.setCustomKey("bundleId", bundleId != null ? bundleId : -1);
        PrivateKey key = (PrivateKey) ctx.get(CryptoService.UserType.PATIENT.getPrivateKeyTag());
        if (key == null) {
            crashlytics.recordException(new RuntimeError(223, "No Private Key", RuntimeError.Severity.RECOVERABLE));
            Log.e(TAG, "update: NO private key");
            return;
        }
        Log.d(TAG, "update: got private key");
        if (ServiceLocator.getInstance().get(KeystoreService.class).secureKey == null) {
            crashlytics.recordException(new RuntimeError(224, "No Symmetric Key", RuntimeError.Severity.RECOVERABLE));
            return;
        }
        Log.d(TAG, "update: got symmetric key");
        Object itt = ctx.get("key_bundle");
        if (itt instanceof CryptoKeyBundle) {
            crashlytics.setCustomKey("gotBundle", "yes");
            CryptoKeyBundle bundle = (CryptoKeyBundle) itt;
            byte[] aesKey = bundle.getKey();
            if (aesKey != null) crashlytics.setCustomKey("gotKey", "yes");

            DaoSession defSession = DBHolder.getInstance().getDefSession();
            AbstractDao chatDao = defSession.getChatDao();
            // Only rows of this bundle still flagged as encrypted are processed. Once a row is
            // saved with isEncrypted false it no longer matches, so later reloads never decrypt it
            // a second time.
            List<Chat> chats = chatDao.queryBuilder()
                    .where(ChatDao.Properties.KeyBundleId.eq(bundle.id), ChatDao.Properties.IsEncrypted.eq(true))
                    .list();
            Log.d(TAG, "update: found " + chats.size() + " encrypted messages");
            for (Chat chat : chats) {
                // A non-empty attachment path decides whether the attachment name is decrypted;
                // the path itself is left unchanged.
                if (!chat.attachment.equals("")) {
                    CryptoUtils.DecryptResult decrypt = CryptoUtils.decrypt(chat.attachment_name, aesKey);
                    if (decrypt != null) {
                        chat.attachment_name = decrypt.getText();
                        chat.isEncrypted = false;
                        chatDao.save(chat);
                    } else {
                        Log.e(TAG, "update: cry: got key , but canot decrypt filename ");
                        crashlytics.recordException(new RuntimeError(222, "Cannot decrypt filename", RuntimeError.Severity.RECOVERABLE));
                    }
                }
                if (!chat.text.equals("")) {
                    CryptoUtils.DecryptResult decrypt = CryptoUtils.decrypt(chat.text, aesKey);
                    if (decrypt != null) {
                        chat.text = decrypt.getText();
                        chat.isEncrypted = false;
                        // The decrypted text is stored wrapped with the device key, like the plain
                        // server text in parseChatsResponse. If no key exists or wrapping throws,
                        // it is saved in plain form.
                        SecretKey secretKey = ChatAndroidKeystore.getKey();
                        if (secretKey != null) {
                            //encrypt with phone secret
                            try {
                                chat.text = ChatAndroidKeystore.encrypt(chat.text, secretKey);
                            } catch (Exception e) {
                                Log.e(TAG, "update: cannot locally encrypt text");
                            }
                        }
                        chatDao.save(chat);
                    } else {
                        crashlytics.recordException(new RuntimeError(222, "Cannot decrypt text", RuntimeError.Severity.RECOVERABLE));
                        Log.e(TAG, "update: cry: got key, but canot decrypt text");
                    }
                }
            }
        } else {
            crashlytics.recordException(new RuntimeError(222, "Cannot get Key from bundle", RuntimeError.Severity.RECOVERABLE));
            Log.e(TAG, "update: cry: cannot get key from bundle");
        }
    }

    /**
     * Receives one entry per bundle result and posts the list and badge update events even when
     * that list is empty.
     */
    private static void logReloadFinished(List<ActionContext> it) {
        Log.d(TAG, "finished with " + it.size() + " parcels chrenew");
        ServiceLocator.getInstance().get(AppMessageService.class).post(
                new AppMessageEvent("chats_updated").type("chat")
        );
        ServiceLocator.getInstance().get(AppMessageService.class).post(
                new AppMessageEvent("chat_badges_updated").type("badges")
        );
    }

    /**
     * Builds the reload's final context, whose status is SUCCESS in every case. A missing flag
     * reads as false, and after a failed parse newItems is absent.
     */
    private static ActionContext mergeHasNewChats(ActionContext ctx) {
        Boolean hasNewChats = (Boolean) ctx.get("hasNewChats");
        ActionContext result = new ActionContext("notsure", ActionContext.ResultStatus.SUCCESS);
        if (hasNewChats != null && hasNewChats) {
            result.put("hasNewChats", true);
        } else {
            result.put("hasNewChats", false);
        }
        result.put("newItems", ctx.get("newItems"));
        return result;
    }

    private void clearReloadFlag() {
        isReloadActive.set(false);
    }

    /**
     * Fires new_chat_messages only when newItems is a non-empty ArrayList; rows that only became
     * read do not trigger it.
     */
    private static void onRemoteReloaded(ActionContext it) {
        Log.d(TAG, "got message");
        ActionContext ctx = it;
        Object itt = ctx.get("newItems");
        if (itt instanceof ArrayList) {
            ArrayList<Chat> newElements = (ArrayList<Chat>) itt;
            if (newElements.size() > 0) {
                Log.d(TAG, "got new items, firing in-app event");
                ServiceLocator.getInstance().get(AppMessageService.class).post(
                        new AppMessageEvent("new_chat_messages").type("chat")
                );
            }
        }
    }

    /**
     * Logs the failure locally and to the Firebase service under the reloadRemotely event name.
     */
    private static void onReloadError(Throwable it) {
        Log.e(TAG, "got error:" + it.getMessage());
        ServiceLocator.getInstance().get(FirebaseService.class).logEvent(TAG + "_reloadRemotely", "error", it.getMessage());
    }

    private static void logReloadCompleted() {
        Log.d(TAG, "completed");
    }

    /**
     * The chats list holds one entry per upload that produced a response; these entries are the ok
     * or fail strings from handleUploadResponse. The event is posted when at least one upload
     * answered, whatever its outcome.
     */
    private static void onSyncResult(ActionContext it) {
        ActionContext ctx = it;
        Log.d(TAG, "got message: " + ctx.message);
        Object itt = ctx.get("chats");
        if (!((List<Chat>) itt).isEmpty() && ctx.status == ActionContext.ResultStatus.SUCCESS) {
            ServiceLocator.getInstance().get(AppMessageService.class).post(
                    new AppMessageEvent("chats_uploaded").type("chat")
            );
        }
    }

    private static void onSyncError(Throwable it) {
        Log.e(TAG, "got error by sync: " + it.getMessage());
    }

    /**
     * Must run after every sync, whether it succeeded or failed. It releases the busy flag first,
     * so the re-run it may start passes the busy check.
     */
    private void onSyncFinished() {
        Log.d(TAG, "sync finished");
        syncActive = false;
        if (retrySyncRequired) {
            retrySyncRequired = false;
            sync();
        }
    }

    /**
     * Posts the same upload event as onSyncResult, releases the busy flag and either continues
     * with one more sync2 or emits the context. A re-run's result then replaces this one in the
     * caller's stream.
     */
    private ObservableSource onSync2Result(ActionContext it) {
        ActionContext ctx = it;
        Object itt = ctx.get("chats");
        if (!((List<Chat>) itt).isEmpty() && ctx.status == ActionContext.ResultStatus.SUCCESS) {
            ServiceLocator.getInstance().get(AppMessageService.class).post(
                    new AppMessageEvent("chats_uploaded").type("chat")
            );
        }
        Log.d(TAG, "sync finished");
        syncActive = false;
        if (retrySyncRequired) {
            retrySyncRequired = false;
            return sync2();
        }
        return Observable.just(ctx);
    }

    /**
     * Applies an upload result to the local row. On success it stores the server id, the delivery,
     * read and date state, and the key bundle id. It moves a local attachment into the photo
     * folders and deletes the temporary and source files, then returns ok. Any exception in that
     * part falls through to the failure path. A 400 deletes the row and posts events, and every
     * other outcome returns fail.
     */
    private static String handleUploadResponse(Chat chat, Long bundleId, ActionContext it) {
        Log.d(TAG, "sync: upload response: " + it.status + " :: " + it.message);
        if (it.status == ActionContext.ResultStatus.SUCCESS) {
            Log.d(TAG, "sync: got upload packet: " + it.message);
            XmlResponse response = (XmlResponse) it.get("xml");
            try {
                long id = Long.parseLong(response.getText("id"));
                Chat c = (Chat) it.get("chat");
                // Resolved before the move changes the attachment. If the file was moved, nothing
                // remains at this path; if the move was skipped because the destination existed,
                // the source file is deleted further down.
                String externalSrc = PreferenceStore.resolvePath(chat.attachment);
                if (c.uid != null && !c.attachment.equals("")) {
                    String src = PreferenceStore.resolvePath(c.attachment);
                    File srcFile = new File(src);
                    if (srcFile.exists()) {
                        // For example, uid 12345 and name a.jpg give photos/1/2/345/a.jpg.
                        String dest = buildDir(c.uid) + c.attachment_name;
                        Log.d(TAG, "sync: att: move destination");
                        File destFile = new File(PreferenceStore.resolvePath(dest));
                        if (!destFile.exists()) {
                            boolean moved = srcFile.renameTo(destFile);
                            if (!moved) {
                                Log.e(TAG, "sync: cannot move file");
                                ServiceLocator.getInstance().get(FirebaseService.class).logEvent("move_file_error", "error", "sync: cannot move file");
                            } else {
                                c.attachment = dest;
                            }
                        }
                    }
                }
                DaoSession defSession = DBHolder.getInstance().getDefSession();
                AbstractDao chatDao = defSession.getChatDao();
                // Giving the row its server id takes it out of the id 0 query in loadPendingChats,
                // so it is not uploaded again.
                c.id = id;
                c.isDelivered = 1;
                if (!c.attachment.isEmpty()) {
                    c.text = "";
                }
                Date createdAt = DateHelper.parse(response.getText("created-at"), "yyyy-MM-dd'T'HH:mm:ssZZZ", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                // The local creation date is kept when the server date cannot be parsed.
                if (createdAt != null)
                    c.date = createdAt;
                XmlResponse bundleIdResponse = response.getChild("key_bundle_id");
                if (bundleIdResponse != null && !bundleIdResponse.text.isEmpty()) {
                    c.keyBundleId = Long.parseLong(bundleIdResponse.text);

                    // Same temporary file name that buildUploadRequest writes the encrypted
                    // attachment to.
                    String pathToChatMsgFile = PreferenceStore.resolvePath("chat_msg_" + c.uid + ".octetstream");
                    File chatMsgFile = new File(pathToChatMsgFile);
                    if (chatMsgFile.exists()) {
                        boolean deleteChatMsgFile = chatMsgFile.delete();
                        if (deleteChatMsgFile) {
                            Log.d(TAG, "sync: deleted temp file");
                        } else {
                            Log.e(TAG, "sync: temp file cannot be deleted");
                            ServiceLocator.getInstance().get(FirebaseService.class).logEvent("delete_temp_file_error", "error", "sync: temp file cannot be deleted");
                        }
                    }
                }
                String isRead = response.getText("read-at");
                if (!isRead.isEmpty()) {
                    c.isRead = 1;
                } else {
                    c.isRead = 0;
                }
                String path = response.getText("filepath");
                // A server file path replaces the local attachment path, including one just set by
                // the move above.
                if (!path.isEmpty())
                    c.attachment = response.getText("filepath");
                chatDao.save(c);

                File externalSrcFile = new File(externalSrc);
                if (externalSrcFile.exists()) {
                    boolean deleted = externalSrcFile.delete();
                    Log.d(TAG, "sync: deleted src file: " + deleted);
                }
                return "ok";
            } catch (Exception e) {
                Log.d(TAG, "sync: cannot get message id: " + e.getMessage());
            }
        }
        Integer code = it.get("code");
        // Only a 400 deletes the row. Other failures keep it with id 0, so the next sync tries to
        // upload it again.
        if (code != null && code == 400) {
            String message = it.message.toLowerCase();
            // When the rejection mentions the key bundle, the key id and a German hint for the
            // user are appended to the message, which the forbidden event below carries.
            if (message.contains("key bundle")) {
                ServiceLocator.getInstance().get(AppMessageService.class).post(
                        new AppMessageEvent("invalid_key_bundle").type("crypto").desc(it.message)
                );
                String extraMessage = " KeyID: " + bundleId;
                String extraMessage2 = "\n\nWenn das Problem weiterhin besteht, speichern Sie den Sicherungsschlüssel (unter EINSTELLUNGEN - SICHERHEIT), löschen Sie die App und installieren Sie sie erneut.";
                it.message = it.message + extraMessage + extraMessage2;
            }
            //delete chat message rejected by the backend
            Chat orig = (Chat) it.get("chat");
            DaoSession session = DBHolder.getInstance().getDefSession();
            AbstractDao chatDao = session.getChatDao();
            if (orig != null) {
                chatDao.delete(orig);
                //also send event here to notify about this
                ServiceLocator.getInstance().get(AppMessageService.class).post(
                        new AppMessageEvent("chats_uploading_forbidden").type("chat").desc(it.message)
                );
            }
        }
        return "fail";
    }

    /**
     * Builds the multipart POST for one pending row and maps the response through
     * handleUploadResponse. With a bundle key, the attachment file and its name, or the text, are
     * encrypted with that key. If that yields no content parameter, or no key is present, the
     * message is sent unencrypted instead. A missing row or missing attachment file produces no
     * request.
     */
    private static ObservableSource buildUploadRequest(ActionContext row) {
        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);
        Chat remoteChat = (Chat) row.get("chat");

        if (remoteChat != null) {
            AccountInfo.getInstance().getCredentials();
            HttpQueryBuilder post = new HttpQueryBuilder();

            // An optional mark JSON is sent as color and title; each defaults to empty when
            // absent.
            if (!remoteChat.mark.equals("")) {
                JsonBody json = JsonBody.parse(remoteChat.mark);
                if (json.type != JsonBody.Type.NULL) {
                    String color = json.get("color").asString("");
                    String title = json.get("title").asString("");
                    post.param("chat[mark][color]", color);
                    post.param("chat[mark][title]", title);
                }
            }

            if (!remoteChat.attachment.equals("")) {
                Log.d(TAG, "sync: got attachment");
                //need to check that attachment exists, if not, then remove element from chat

                File sourceFile = new File(PreferenceStore.resolvePath(remoteChat.attachment));
                // A pending row whose attachment file is gone is deleted and skipped, so it cannot
                // block later syncs.
                if (!sourceFile.exists()) {
                    Log.d(TAG, "sync: got attachment, but it not exists, deleting chat entry");
                    DBHolder.getInstance().getDefSession().getChatDao().delete(remoteChat);
                    return Observable.empty();
                }
            }

            byte[] key = (byte[]) row.get("key");
            Long keyBundleId = (Long) row.get("key_id");

            // Encryption needs both the key bytes and the bundle id, which are present only when
            // buildChatBundleData received a bundle.
            if (key != null && keyBundleId != null) {
                if (!remoteChat.attachment.equals("")) {
                    Log.d(TAG, "sync: encrypting file ");
                    String pathToChatMsgFile = PreferenceStore.resolvePath("chat_msg_" + remoteChat.uid + ".octetstream");
                    File chatMsgFile = new File(pathToChatMsgFile);
                    // A stale temporary file from an earlier attempt is removed before it is
                    // rewritten.
                    if (chatMsgFile.exists()) {
                        chatMsgFile.delete();
                    }

                    String pathToFile = PreferenceStore.resolvePath(remoteChat.attachment);
                    File file = new File(pathToFile);
                    boolean encryptFileResult = CryptoUtils.encryptFile(file, chatMsgFile, key, 8192);
                    if (encryptFileResult) {
                        Log.d(TAG, "sync: file encryption success");
                        CryptoUtils.EncryptResult filenameEncryptResult = CryptoUtils.encrypt(remoteChat.attachment_name, key);
                        if (filenameEncryptResult != null) {
                            String attachmentName = filenameEncryptResult.getText();
                            // The encrypted file goes out under the encrypted file name, and the
                            // empty content parameter marks the message as prepared.
                            post.param("chat[document]", new HttpQueryBuilder.Attachment(pathToChatMsgFile, attachmentName));
                            post.param("chat[content]", "");
                        } else {
                            Log.d(TAG, "sync: cry: cannot encrypt filename");
                            // Without an encrypted name the temporary file is removed and no
                            // content is set, which triggers the unencrypted fallback below.
                            boolean tgtDeleted = chatMsgFile.delete();
                            Log.d(TAG, "sync: cry: tgtDeleted: " + tgtDeleted);
                        }
                    } else {
                        Log.d(TAG, "sync: error by encrypting file");
                        ServiceLocator.getInstance().get(FirebaseService.class).logEvent("encrypt_file_error", "error", "sync: error by encrypting file in chat");
                    }
                } else {
                    String messageToEncrypt = remoteChat.text;
                    SecretKey secretKey = ChatAndroidKeystore.getKey();
                    if (secretKey != null) {
                        //decrypt with phone secret
                        try {
                            // Local text is stored wrapped with the device key, so that layer is
                            // removed before the bundle key is applied; if removal fails, the
                            // stored text is encrypted as is.
                            messageToEncrypt = ChatAndroidKeystore.decrypt(messageToEncrypt, ChatAndroidKeystore.getKey());
                        } catch (Exception e) {
                            Log.e(TAG, "error by decrypting local message before encryption for remote server: " + e.getMessage());
                        }
                    }

                    Log.d(TAG, "sync: encrypting plain");
                    CryptoUtils.EncryptResult textEncryptResult = CryptoUtils.encrypt(messageToEncrypt, key);
                    if (textEncryptResult != null) {
                        String encryptedText = textEncryptResult.getText();
                        post.param("chat[content]", encryptedText);
                    } else {
                        Log.d(TAG, "sync: got key to encrypt, but symm text encryption fails");
                        ServiceLocator.getInstance().get(FirebaseService.class).logEvent("encrypt_chat_message_error", "error", "sync: got key to encrypt, but symm text encryption fails");
                    }
                }
                post.param("chat[key_bundle_id]", "" + keyBundleId);
                post.param("chat[encrypted]", "true");
            }

            // chat[content] marks a prepared payload. Without it, every encryption path failed or
            // no key was present, so the original file or the unwrapped text is sent in plain form
            // and the bundle id parameter is dropped.
            if (!post.hasParam("chat[content]")) {
                Log.d(TAG, "sync: fallback to unencrypted");
                post.remove("chat[key_bundle_id]");
                if (!remoteChat.attachment.equals("")) {
                    String attachment = PreferenceStore.resolvePath(remoteChat.attachment);
                    post.param("chat[document]", new HttpQueryBuilder.Attachment(attachment, remoteChat.attachment_name));
                    post.param("chat[content]", "");
                } else {
                    String messageToSend = remoteChat.text;
                    SecretKey secretKey = ChatAndroidKeystore.getKey();
                    if (secretKey != null) {
                        //decrypt with phone secret
                        try {
                            messageToSend = ChatAndroidKeystore.decrypt(messageToSend, ChatAndroidKeystore.getKey());
                        } catch (Exception e) {
                            Log.e(TAG, "error by decrypting local message before encryption for remote server: " + e.getMessage());
                        }
                    }
                    post.param("chat[content]", messageToSend);
                }
            }

            row.put("request", post.buildMultipartBody());
            Log.d(TAG, "sync: created post request");

            //and just directly put request down the stream
            return networkingService.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/chats", "new_access_token", row)
                    .map(it -> handleUploadResponse(remoteChat, keyBundleId, (ActionContext) it));
        }
        //object not found = we filtered this item, should return nothing
        return Observable.empty();
    }

    /**
     * Wraps all upload results into one SUCCESS context under chats; an empty list means nothing
     * was pending or nothing answered.
     */
    private static ActionContext collectUploadedChats(List<ActionContext> it) {
        Log.d(TAG, "sync: chat upload is finished, items uploaded: " + it.size());
        return new ActionContext("ok", ActionContext.ResultStatus.SUCCESS).put("chats", it);
    }

    /**
     * Copies the latest key bundle into the sync context only on success with a non-null bundle.
     * Otherwise the context has no key_bundle, and every upload falls back to unencrypted sending.
     */
    private static ActionContext attachKeyBundle(ActionContext ctx, ActionContext it) {
        ActionContext latestBundleResult = it;
        if (latestBundleResult.status == ActionContext.ResultStatus.SUCCESS) {
            CryptoKeyBundle keyBundle = (CryptoKeyBundle) latestBundleResult.get("key_bundle");
            if (keyBundle != null) {
                Log.d(TAG, "sync: got crypto key bundle");
                ctx.put("key_bundle", keyBundle);
            } else {
                Log.d(TAG, "sync: no crypto keys");
            }
        }
        return ctx;
    }

    /**
     * Fetches the latest key bundle once per sync; all pending rows of this run share it.
     */
    private static ObservableSource syncRXStep(ActionContext init) {
        ActionContext item = init;
        //retrieve crypto keys
        ServiceLocator locator = ServiceLocator.getInstance();
        CryptoService cryptoService = locator.get(CryptoService.class);
        return cryptoService.getLatestKeyBundle(null)
                .map(it -> attachKeyBundle(item, (ActionContext) it));
    }

    /**
     * One context per pending row. key and key_id are added only with a bundle, which is what
     * buildUploadRequest checks.
     */
    private static ActionContext buildChatBundleData(CryptoKeyBundle it, Chat it2) {
        ActionContext ctx = new ActionContext("", ActionContext.ResultStatus.WAIT);
        ctx.put("chat", it2);
        if (it != null) {
            ctx.put("key", it.getKey());
            ctx.put("key_id", it.id);
        }
        return ctx;
    }

    /**
     * Rows with id 0 have not been accepted by the server yet, since handleUploadResponse gives
     * them the server id. They are emitted oldest first.
     */
    private static ObservableSource loadPendingChats(ActionContext it) {
        ActionContext ctx = it;
        DaoSession defSession = DBHolder.getInstance().getDefSession();
        AbstractDao chatDao = defSession.getChatDao();
        List<Chat> remoteChat = chatDao.queryBuilder().where(ChatDao.Properties.Id.eq(0L)).orderAsc(ChatDao.Properties.Date).list();
        CryptoKeyBundle bundle = (CryptoKeyBundle) ctx.get("key_bundle");
        return Observable.fromIterable(ListUtils.map(remoteChat, it2 -> buildChatBundleData(bundle, (Chat) it2)));
    }

    /**
     * Sync pipeline: latest key bundle, then one context per pending row, then one upload per row.
     * The toList collapses all responses into a single result, so subscribers get exactly one item
     * per sync, even when nothing was pending.
     */
    private static Observable syncRX() {
        ActionContext init = new ActionContext("start", ActionContext.ResultStatus.WAIT);
        return Observable.just(init)
                .flatMap(it -> stepSyncRX((ActionContext) it))
                //pending chats are loaded serially
                .concatMap(it -> stepLoadPending((ActionContext) it))
                .flatMap(it -> {
                    // Uploads are merged with flatMap, so responses may arrive in a different
                    // order than the rows were emitted.
                    ActionContext bundle10 = (ActionContext) it;
                    return stepSyncRX10(bundle10);
                })
                .toList()
                .toObservable()
                .map(it -> {
                    return stepCollectUploaded((List<ActionContext>) it);
                });
    }

}
