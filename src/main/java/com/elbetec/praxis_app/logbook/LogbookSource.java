package com.elbetec.praxis_app.logbook;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.database.LogbookDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LogbookComponentFactory;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.LocalStorage;

import common.ActionContext;
import common.ServiceLocator;

import crypto.CryptoUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import json.JsonBody;

import network.RequestHeaders;

import org.json.JSONObject;

import storage.PreferenceStore;

import xml.XmlResponse;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the logbooks and their entries in step with the backend. There a logbook is a journal,
 * whose metadata carries its name, type, patient and LZD token, and an entry is an item holding the
 * entry's JSON, encrypted with the security key when there is one. Paedexpert logbooks are also
 * sent to the LZD.
 */
public class LogbookSource {
    private static final String TAG = "lbs:";
    private static final String JOURNALS = "patient_api/v1/journals";
    private static final String ITEMS = "patient_api/v1/items";

    /** What a sync sends: the logbooks, or their entries. */
    public enum Type { LOGBOOKS, EVENTS }

    /**
     * Marks the logbooks or the entries as changed on the device and starts the app's sync, which
     * sends them; the mark stays until a sync has sent them.
     */
    public void scheduleSync(Type type) {
        // Logbooks and entries carry separate marks, so one kind can be pending without the other.
        PreferenceStore.getPreferences().edit().putBoolean(type == Type.LOGBOOKS ? "lbs_sync_required" : "lbs_items_sync_required", true).apply();
        ServiceLocator.getInstance().get(AppMessageService.class).sync();
    }

    /** Deletes all logbooks and entries on the device, those of the legacy file included. */
    public void clean() {
        Event.clean();
        LocalStorage.delete("lzd_logbooks.xml");
        try {
            DBHolder.getInstance().getDefSession().getLogbookDao().deleteAll();
        } catch (Exception e) {
            Log.e(TAG, "cannot delete logbooks: " + e.getMessage());
        }
    }

    /**
     * Sends the logbooks created or changed on the device, then takes over the logbooks as the
     * backend has them. Emits "logbooks: <count>".
     */
    public Observable<String> syncLogbooksRX() {
        // Runs on the io scheduler, because request blocks its thread until the backend answers.
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                .observeOn(Schedulers.io())
                .map(account -> {
                    // Older installs kept the logbooks in a file; their patients resolve only
                    // with a ready account.
                    if (Logbook.needsToMigrate()) {
                        Logbook.migrateLogbooksToDatabase();
                    }
                    LogbookDao dao = DBHolder.getInstance().getDefSession().getLogbookDao();
                    for (Logbook logbook : dao.loadAll()) {
                        // An empty remote_id means the backend has not seen the logbook yet: it is
                        // created with POST. A known one is sent with PUT only when it was edited
                        // after its last sync.
                        boolean isNew = logbook.remote_id.isEmpty();
                        if (isNew || logbook.lastMod.after(logbook.lastSync)) {
                            // A failed request throws. That ends the whole sync at this logbook:
                            // later logbooks stay unsent and the error reaches the subscriber.
                            ActionContext result = request(isNew ? "POST" : "PUT", isNew ? JOURNALS : JOURNALS + "/" + logbook.remote_id,
                                    new RequestHeaders().addHeader("journal[metadata]", logbook.getCompoundMetadata()));
                            if (isNew) {
                                // The new journal's id links the two. It is saved at once, so a
                                // later failure does not POST this logbook again.
                                logbook.remote_id = ((XmlResponse) result.get("xml")).getText("id");
                            }
                            logbook.lastSync = new Date();
                            dao.save(logbook);
                        }
                    }

                    // Sending comes before fetching, so logbooks created just now already carry
                    // their remote id and are matched here, not added twice.
                    Set<String> remoteIds = new HashSet<>();
                    for (XmlResponse journal : ((XmlResponse) request("GET", JOURNALS, null).get("xml")).getChildren("journal")) {
                        String remoteId = journal.getText("id");
                        remoteIds.add(remoteId);
                        // unique() expects at most one logbook for each remote id.
                        Logbook logbook = dao.queryBuilder().where(LogbookDao.Properties.Remote_id.eq(remoteId)).unique();
                        if (logbook == null) {
                            logbook = new Logbook();
                            logbook.uid = Logbook.generateUniqueId();
                            logbook.remote_id = remoteId;
                        }
                        logbook.metadata = journal.getText("metadata");
                        logbook.restoreFromMetadata(account);
                        logbook.lastSync = new Date();
                        // lastMod equal to lastSync marks the fetched logbook as unchanged, so it
                        // is not sent back at the next sync.
                        logbook.lastMod = logbook.lastSync;
                        dao.save(logbook);
                    }
                    // Logbooks the backend no longer has are removed with their entries.
                    for (Logbook logbook : dao.loadAll()) {
                        // Logbooks without a remote id exist only on the device and are kept.
                        if (!logbook.remote_id.isEmpty() && !remoteIds.contains(logbook.remote_id)) {
                            logbook.deleteLZD();
                        }
                    }
                    postChanged();
                    // Counts the logbooks the backend has, not those sent.
                    return "logbooks: " + remoteIds.size();
                });
    }

    /**
     * Sends the entries deleted, created or changed on the device (those of logbooks the backend
     * knows), then takes over the entries as the backend has them. Emits "logbook items: <count>".
     */
    public Observable<String> syncLogbookEventsRX() {
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                .observeOn(Schedulers.io())
                .map(account -> {
                    DaoSession daoSession = DBHolder.getInstance().getDefSession();
                    EventDao dao = daoSession.getEventDao();
                    LogbookDao logbookDao = daoSession.getLogbookDao();
                    // With no security key, entries are sent and read as plain JSON.
                    byte[] key = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;
                    for (Event event : dao.queryBuilder().whereOr(EventDao.Properties.IsLZDSyncRequired.eq(true),
                            EventDao.Properties.IsLocalDeleted.eq(true)).list()) {
                        if (event.isLocalDeleted) {
                            // An entry that was never sent (syncid 0) is deleted only on the
                            // device.
                            if (event.syncid != 0) {
                                request("DELETE", ITEMS + "/" + event.syncid, null);
                            }
                            dao.delete(event);
                            continue;
                        }
                        Logbook logbook = logbookDao.queryBuilder().where(LogbookDao.Properties.Uid.eq(event.logbook_id)).unique();
                        // An entry of a logbook the backend lacks keeps its mark and waits for a
                        // later sync.
                        if (logbook == null || logbook.remote_id.isEmpty()) {
                            continue;
                        }
                        boolean isNew = event.syncid == 0;
                        ActionContext result = request(isNew ? "POST" : "PUT", isNew ? ITEMS : ITEMS + "/" + event.syncid,
                                new RequestHeaders().addHeader("item[journal_id]", logbook.remote_id)
                                        .addHeader("item[content]", content(event, key)));
                        if (isNew) {
                            // A missing or non-numeric id throws here, which ends the sync.
                            event.syncid = Long.parseLong(((XmlResponse) result.get("xml")).getText("id"));
                        }
                        // Cleared only after the request succeeded.
                        event.isLZDSyncRequired = false;
                        dao.save(event);
                    }

                    Set<Long> remoteIds = new HashSet<>();
                    for (XmlResponse item : ((XmlResponse) request("GET", ITEMS, null).get("xml")).getChildren("item")) {
                        Logbook logbook = logbookDao.queryBuilder().where(LogbookDao.Properties.Remote_id.eq(item.getText("journal_id"))).unique();
                        // Items of unknown journals are skipped and left out of remoteIds, so any
                        // local copy of them is deleted below.
                        if (logbook == null) {
                            continue;
                        }
                        long syncId = Long.parseLong(item.getText("id"));
                        remoteIds.add(syncId);
                        // Local changes were sent above, so overwriting the stored entry here
                        // keeps them.
                        Event event = dao.queryBuilder().where(EventDao.Properties.Syncid.eq(syncId)).unique();
                        if (event == null) {
                            event = new Event();
                            event.syncid = syncId;
                        }
                        // An encrypted entry opens with the security key; without it, it keeps its
                        // ciphertext until a screen decrypts it.
                        event.restoreFromJSON(item.getText("content"));
                        // Decrypts only a sealed entry. A null result leaves the sealed fields in
                        // place.
                        CryptoUtils.DecryptResult opened = event.typ.equals("encrypted") && key != null ? CryptoUtils.decrypt(event.comment, key) : null;
                        if (opened != null) {
                            // The decrypted JSON is applied over the sealed fields.
                            event.restoreFromJSON(opened.getText());
                        }
                        // logbook_id links to the local uid, not to the backend's journal id.
                        event.logbook_id = logbook.uid;
                        event.lastmod = new Date();
                        dao.save(event);
                    }
                    // Entries the backend no longer has are removed.
                    for (Event event : dao.queryBuilder().where(EventDao.Properties.Syncid.notEq(0L)).list()) {
                        if (!remoteIds.contains(event.syncid)) {
                            dao.delete(event);
                        }
                    }
                    postChanged();
                    return "logbook items: " + remoteIds.size();
                });
    }

    /**
     * Sends every Paedexpert logbook, i.e. one with an LZD token and password, with its entries in
     * the ranges asked for, through the backend to the LZD. Emits "all logbooks: <count>".
     */
    public Observable<String> syncAllLZD() {
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                .observeOn(Schedulers.io())
                .map(account -> {
                    int count = 0;
                    for (Logbook logbook : DBHolder.getInstance().getDefSession().getLogbookDao().loadAll()) {
                        if (sendToLZD(logbook)) {
                            count++;
                        }
                    }
                    // Cleared only after every logbook was sent. A failure throws before this line
                    // and keeps the mark.
                    PreferenceStore.getPreferences().edit().remove("lzd_sync_required").apply();
                    return "all logbooks: " + count;
                });
    }

    /**
     * Sends the entry's Paedexpert logbook to the LZD at once, as syncAllLZD does; when that fails,
     * the next sync sends all of them.
     */
    public void syncLZDEvent(Event event) {
        // Returns at once while the work runs in the background. In RxJava a null logbook is an
        // error too, and any error only sets lzd_sync_required, so the next sync sends all
        // logbooks.
        Observable.fromCallable(() -> Logbook.loadLZDLogbook(event.logbook_id))
                .subscribeOn(Schedulers.io())
                .subscribe(LogbookSource::sendToLZD,
                        e -> PreferenceStore.getPreferences().edit().putBoolean("lzd_sync_required", true).apply());
    }

    /** Sends a Paedexpert logbook with its entries through the backend to the LZD; false when there is nothing to send. */
    private static boolean sendToLZD(Logbook logbook) {
        // A logbook that does not qualify, or that formats to null, is skipped and not counted.
        LogbookComponentFactory factory = logbook.isPaedexpert() ? logbook.getComponentFactory() : null;
        JSONObject lzd = factory == null ? null : factory.formatLogbookAsJSON(logbook);
        if (lzd == null) {
            return false;
        }
        request("POST", "patient_api/v1/lzd/" + logbook.lzd_token, JsonBody.parse(lzd.toString()));
        // Marked only after the POST succeeded, since request throws otherwise.
        logbook.isSynchronized = true;
        logbook.saveLZD();
        return true;
    }

    /** The item content of an entry: its JSON, or with a key a sealed entry holding it encrypted. */
    private static String content(Event event, byte[] key) {
        if (key == null) {
            return event.toJSON();
        }
        // The sealed entry keeps only start and finish readable. Everything else, the real type
        // included, goes into comment as ciphertext.
        Event sealed = new Event();
        sealed.typ = "encrypted";
        sealed.start = event.start;
        sealed.finish = event.finish;
        // Encoded as UTF-8; the reading side gets the JSON back through opened.getText().
        sealed.comment = CryptoUtils.encrypt(event.toJSON().getBytes(StandardCharsets.UTF_8), key).getCiphertext();
        return sealed.toJSON();
    }

    /** Runs a backend request on this thread; a failed one is thrown. */
    private static ActionContext request(String method, String path, Object params) {
        // Blocks the calling thread; the callers run it on the io scheduler.
        ActionContext result = ServiceLocator.getInstance().get(NetworkingService.class).performSyncBackendRequestWith401ErrorHandling(
                method, path, "new_access_token", new ActionContext("lbs_sync").put("request", params));
        if (result.status != ActionContext.ResultStatus.SUCCESS) {
            // Thrown inside map, this ends the running sync and reaches the subscriber as its
            // error.
            throw new RuntimeException(method + " " + path + ": " + result.message);
        }
        return result;
    }

    private static void postChanged() {
        // Tells the screens that logbook data changed. It is posted after every finished sync,
        // even when nothing changed.
        ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("lb_changed").type("lb"));
    }
}
