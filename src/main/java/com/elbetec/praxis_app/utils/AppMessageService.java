/*
 * Checks the server for changed data of the current account and runs the matching reload or sync
 * call for each kind of change. sync builds a request time from the saved "inf_last_mod"
 * preference minus 60 seconds, or from ten days ago. It then waits for a ready account and a
 * reachable network, asks the backend which kinds changed and merges that list with local "sync
 * required" flags. After every kind has been handled, the start time of the run is saved as the
 * next "inf_last_mod" and an event is sent. An XML error with code 100 is posted as
 * "account_deleted" through post, and infSubscriber holds the running chain so a second call can
 * return early.
 */
package com.elbetec.praxis_app.utils;

import android.content.SharedPreferences;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.studies.StudiesService;

import de.elbetec.libs.common.h.d_2;

import e.a.a.c.c_2;
import e.a.a.i.b_2;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class AppMessageService {

    private static final String TAG = "inf:";

    /**
     * Every event passed to post is pushed into this field, and getSubject hands the same object
     * to listeners.
     */
    private b_2<AppMessageEvent> subject;

    /**
     * Handle of the current sync chain; sync reads it to decide whether a run is still active.
     */
    private c_2 infSubscriber;

    public AppMessageService() {
        subject = b_2.g0();
    }

    public e.a.a.b.d_2<AppMessageEvent> getSubject() {
        return subject;
    }

    /**
     * Forwards the event unchanged to onNext of subject; sync uses this path only for the
     * account-deleted error.
     */
    public void post(AppMessageEvent event) {
        subject.onNext(event);
    }

    public void sync() {
        // While the previous handle exists and is not disposed, the call only logs and returns, so
        // the new request is dropped rather than queued.
        if(infSubscriber != null && !infSubscriber.isDisposed()) {
            Log.d(TAG, "request already running, wait: " + MyApplication.instance.getLastAccountVersion().isReady);
            return;
        }
        // Start time of this run; it, not the time the response arrives, is saved as inf_last_mod
        // at the end, so server changes made during the request fall into the next window.
        Date d = new Date();
        // The default start lies ten days back, which equals the 10 * 86400 second threshold
        // below, so a run without a usable saved time always takes the sync-everything branch.
        Date last_known_update_part1 = DateHelper.addDays(d, -10);
        String saved_last_date = de.elbetec.libs.common.e.a_2.g().getString("inf_last_mod",null);
        if(saved_last_date != null) {
            Date tmp = DateHelper.parse(saved_last_date,"dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX,DateHelper.timezone_UTC);
            if(tmp != null) {
                Log.d(TAG, "got saved lastmod: " + saved_last_date);
                // Backing off 60 seconds overlaps the previous window; a saved time of 12:00:00 is
                // sent as 11:59:00 UTC.
                last_known_update_part1 = DateHelper.addSeconds(tmp, -60);
            }
        }
        final Date last_known_update = last_known_update_part1;
        // The request time is whole seconds since the epoch; 1700000000500 ms becomes
        // "1700000000".
        String tmp = "" + (int) Math.floor(last_known_update.getTime() / 1000L);
        final String request_date = tmp;

        infSubscriber = de.elbetec.libs.common.b_2.b().c(AccountSource.class).getSubject().O(e.a.a.h.a_2.b()).S(1)
                .q(account -> {
                    // An account that is not ready fails the chain before any request, so nothing
                    // syncs and the timestamp stays unchanged.
                    if (!account.isReady) {
                        return e.a.a.b.d_2.o(new RuntimeException(de.elbetec.libs.common.d_2.c("error_account_not_ready")));
                    }

                    // checkReachability throws when there is no connection, so the account passes
                    // on only while the network is reachable.
                    return de.elbetec.libs.common.b_2.b().c(de.elbetec.libs.common.h.d_2.class)
                            .f()
                            .S(1)
                            .B(stateEvent -> checkReachability(account, stateEvent));

                }).B(account -> {
                    Log.d(TAG, "rx: got account by sync, networking works too ");
                    Log.d(TAG,"performig with timestamp: " + request_date);

                    // The parameters carry the user id, token and the seconds value, which was
                    // fixed before the chain started.
                    de.elbetec.libs.common.h.c_2 params = new de.elbetec.libs.common.h.c_2()
                            .b("patient_id", account.userId)
                            .b("patient[token]", account.token)
                            .b("time", request_date);
                    return params;
                }).q(t -> {
                    Log.d(TAG,"rx: starting updated info request");
                    return de.elbetec.libs.common.b_2.b().c(NetworkingService.class).performBackendRequest("GET", "updated_infos/index.xml", "update", new de.elbetec.libs.common.c_2("").c("request", t));
                }).q(t -> {
                    Set<String> to_sync = new LinkedHashSet<>();
                    Date now = new Date();
                    // A gap of 864000 seconds or more ignores the server list and the local flags
                    // and adds all six kinds.
                    long seconds_since_last_update = (now.getTime() - last_known_update.getTime()) / 1000;
                    Log.d(TAG, "seconds since last update: " + seconds_since_last_update);
                    if(seconds_since_last_update >= 10 * 86400) {
                        Log.d(TAG, "adding all variants");
                        to_sync.add("Account");
                        to_sync.add("Notification");
                        to_sync.add("LZD");
                        to_sync.add("Journal");
                        to_sync.add("Item");
                        to_sync.add("Study");
                    } else {
                        // A failed response fails the chain, so nothing is synced and the
                        // timestamp is not saved.
                        if (t.b == de.elbetec.libs.common.c_2.a_2.SUCCESS) {
                            de.elbetec.libs.common.j.a_2 result = (de.elbetec.libs.common.j.a_2) t.b("xml");
                            // Each entry of the response adds one kind name; the LinkedHashSet
                            // keeps server order and drops repeats, so a kind that is both listed
                            // and flagged runs once.
                            for (de.elbetec.libs.common.j.a_2 e : result.g()) {

                                String msg = e.c;
                                Log.d(TAG, "got message from server: " + msg);
                                to_sync.add(msg);

                            }

                            SharedPreferences pref = de.elbetec.libs.common.e.a_2.g();

                            // Local flags add kinds the server did not list; the Journal and Item
                            // flags are removed only after their sync succeeds, while the LZD and
                            // Study flags are never removed in this class.
                            if (pref.getBoolean("lzd_sync_required", false)) {
                                to_sync.add("LZD");
                            }

                            if (pref.getBoolean("lbs_sync_required", false)) {
                                to_sync.add("Journal");
                            }

                            if (pref.getBoolean("lbs_items_sync_required", false)) {
                                to_sync.add("Item");
                            }

                            if(pref.getBoolean("studies_sync_required", false)) {
                                Log.d("ss:","study event added due flag");
                                to_sync.add("Study");
                            }
                        } else {
                            return e.a.a.b.d_2.o(new RuntimeException("updated info request failed"));
                        }
                    }

                    // Each kind name is emitted on its own to the per-kind step.
                    return e.a.a.b.d_2.w(to_sync);
                }).e(message -> {
                    Log.d(TAG,"got message: " + message);
                    // Failures of Notification, Journal, Item, LZD and Study become fixed strings
                    // so one failed kind does not stop the others; Account has no such fallback,
                    // so its failure fails the whole run and no timestamp is saved.
                    if (message.equals("Notification")) {
                        return de.elbetec.libs.common.b_2.b().c(MessageSource.class).reloadRemotelyRX(false)
                                .I(t -> {
                                    if(t instanceof XMLHelper.XmlException) {
                                        Log.d(TAG, "got error code " + ((XMLHelper.XmlException)t).code +" by messages refresh");
                                    }
                                    return "error by reload messages";
                                })
                                .B(t -> "finished with: " + t);
                    } else if (message.equals("Account")) {
                        return de.elbetec.libs.common.b_2.b().c(AccountSource.class).reloadRX();
                    } else if (message.equals("Journal")) {
                        return de.elbetec.libs.common.b_2.b().c(LogbookSource.class).syncLogbooksRX()
                                .I(t -> {
                                    Log.d(TAG, "error by syncing logbooks: " + ((Throwable) t).getMessage());
                                    return "logbooks: ignore";
                                })
                                .B(t -> clearLogbooksSyncFlag(t));
                    } else if (message.equals("Item")) {
                        return de.elbetec.libs.common.b_2.b().c(LogbookSource.class).syncLogbookEventsRX()
                                .I(t -> {
                                    Log.d(TAG, "error by syncing logbook events: " + ((Throwable) t).getMessage());
                                    return "logbook items: ignore";
                                })
                                .B(t -> clearLogbookItemsSyncFlag(t));
                    } else if (message.equals("LZD")) {
                        return de.elbetec.libs.common.b_2.b().c(LogbookSource.class).syncAllLZD()
                                .I(t -> {
                                    Log.d(TAG, "error by syncing all logbooks: " + ((Throwable) t).getMessage());
                                    return "all logbooks: ignore";
                                });
                    } else if (message.equals("Study")) {
                        return de.elbetec.libs.common.b_2.b().c(StudiesService.class).syncAllForms()
                                .I(t -> {
                                    Log.d(TAG, "error by syncing all forms: " + ((Throwable) t).getMessage());
                                    ((Throwable) t).printStackTrace();
                                    return "all forms: ignore";
                                });
                    }
                    // An unknown kind is not an error; it emits a note string that still counts
                    // toward the result size below.
                    return e.a.a.b.d_2.A(message + " not bound to update method");
                }).Z().d(e.a.a.a.b.b_2.b()).c(t -> {
                    // Written with the same pattern, locale and UTC zone used when the value is
                    // parsed at the start of sync.
                    String new_date = DateHelper.format(d,"dd.MM.yyyy HH:mm:ss",DateHelper.locale_en_US_POSIX,DateHelper.timezone_UTC);
                    Log.d(TAG, "saving new timestamp: " + new_date);
                    de.elbetec.libs.common.e.a_2.g().edit().putString("inf_last_mod", new_date).apply();
                }).e(t -> {
                   Log.d(TAG,"got result: " + t + " (" +t.size()+" elements)");
                   // Ignored failures and unknown kinds also count, so the event goes out whenever
                   // the set of kinds was non-empty.
                   if(t.size() > 0) {
                       org.greenrobot.eventbus.c_2.c().i(new AppMessageEvent("got some new information").type("account").desc("none"));
                   }
                }, t -> {
                   Log.e(TAG,"error by refreshing: " + t.getMessage());
                   if(t instanceof XMLHelper.XmlException) {
                       XMLHelper.XmlException e = (XMLHelper.XmlException) t;
                       Log.e(TAG,"custom error, code " +e.code);
                       // Code 100 is posted as "account_deleted" with the exception message and
                       // the code as text, through the AppMessageService instance looked up by
                       // class.
                       if(e.code == 100) {
                           de.elbetec.libs.common.b_2.b().c(AppMessageService.class).post(new AppMessageEvent("account_deleted").type("account").desc(e.getMessage()).code(""+e.code));
                       }
                   }
                });
    }

    /**
     * Returns the account unchanged when the state reports a connection; otherwise throws a
     * RuntimeException with the no-internet text, which fails the chain.
     */
    static Account checkReachability(Account account, d_2.d_3 e) {
        Log.d(TAG, "rx: got reachability: " + e.a());
        if(!e.a()) {
            Log.e(TAG, "no internet by sync, emitting error");
            throw new RuntimeException(de.elbetec.libs.common.d_2.c("error_no_internet_connection"));
        }
        return account;
    }

    /**
     * Removes lbs_sync_required unless ret is exactly the fallback text from a failed logbook
     * sync; ret is returned unchanged so it flows on as the result.
     */
    static String clearLogbooksSyncFlag(String ret) {
        if(!ret.equals("logbooks: ignore")) {
            de.elbetec.libs.common.e.a_2.g().edit().remove("lbs_sync_required").apply();
        }
        return ret;
    }

    /**
     * Same rule for lbs_items_sync_required, keyed on the fallback text from a failed logbook
     * event sync.
     */
    static String clearLogbookItemsSyncFlag(String ret) {
        if(!ret.equals("logbook items: ignore")) {
            de.elbetec.libs.common.e.a_2.g().edit().remove("lbs_items_sync_required").apply();
        }
        return ret;
    }
}
