/*
 * Two roles share this class: a PublishSubject used as a message bus, and sync, which asks the
 * backend which data changed since the last successful check and reloads each changed area. sync
 * chains the current account, a reachability check, an authorized GET with a time header, a
 * decision on which types to refresh, and one reload per type, run one after another. The start
 * time of a successful run is saved under "inf_last_mod" and becomes the lower bound for the next
 * run.
 */
package com.elbetec.praxis_app.core.services;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;

import android.content.SharedPreferences;
import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import network.ReachabilityService;
import network.RequestHeaders;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import xml.XmlResponse;

public class AppMessageService {
    private static final String TAG = "inf:";
    /**
     * A PublishSubject hands each event only to subscribers present when post is called; nothing
     * is replayed to later subscribers.
     */
    private final PublishSubject<AppMessageEvent> subject = PublishSubject.create();

    /**
     * Holds the running sync chain; while it is not disposed, further sync calls return at once.
     */
    private Disposable infSubscriber;

    /**
     * When true, the next sync refreshes the account regardless of the last refresh time, and that
     * sync resets it to false.
     */
    public boolean accountOnStart = false;

    public Observable<AppMessageEvent> getSubject () {
        return subject;
    }

    public void post(AppMessageEvent event) {
        subject.onNext(event);
    }

    public void sync() {

        // Blocks only while a chain is active; once the final Single finishes, its subscriber
        // reports itself disposed, so a later call starts a new sync.
        if (infSubscriber != null && !infSubscriber.isDisposed()) {
            Log.d(TAG, "request already running, wait: " + ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.isReady);
            return;
        }

        Date now = new Date();
        // Without a saved value the window starts ten days back, which later makes the
        // full-refresh branch fire.
        Date lastModDate = DateHelper.addDays(now, -10); // default: 10 days
        String lastMod = PreferenceStore.getPreferences().getString("inf_last_mod", null);

        if (lastMod != null) {
            // A stored value that fails to parse is ignored and the ten-day default stays.
            Date parsed = DateHelper.parse(lastMod, "dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
            if (parsed != null) {
                lastModDate = parsed;
                Log.d(TAG, "got saved lastmod: " + lastMod);
                // Stepping back 60 seconds makes consecutive windows overlap, so changes stamped
                // near the previous run's start are included.
                lastModDate = DateHelper.addSeconds(lastModDate, -60);
            }
        }

        // getTime() / 1000 is long division, so the seconds are already whole; 90,500 ms gives 90
        // and the header value "90".
        final double lastModTimestamp = Math.floor(lastModDate.getTime() / 1000);

        final String ts = "" + (int)lastModTimestamp;

        // Lambdas need effectively final values; the one-element array lets the response step set
        // a flag that the success step reads later.
        final Date finalLastModDate = lastModDate;
        final boolean[] infosFailed = {false};
        // The chain starts on the io scheduler and uses only the first account emitted; each later
        // stage runs only if the one before it emitted.
        infSubscriber = ServiceLocator.getInstance().get(AccountSource.class)
                .getSubject()
                .subscribeOn(Schedulers.io())
                .take(1L)
                .flatMap(acc -> {
                    // An account that is not ready ends the whole sync with an error before any
                    // request is sent, leaving "inf_last_mod" unchanged.
                    if (!acc.isReady) {
                        return Observable.error(new RuntimeException(Strings.get("error_account_not_ready")));
                    }
                    return ServiceLocator.getInstance().get(ReachabilityService.class)
                            .observeStatus()
                            .take(1L)
                            .map(status -> {
                                Log.d(TAG, "rx: got reachability: " + status.isConnected());

                                // Only the first reachability status is checked; when offline, the
                                // thrown exception becomes an error of the chain and reaches the
                                // error handler at the end.
                                if (!status.isConnected()) {
                                    Log.e(TAG, "no internet by sync, emitting error");
                                    throw new RuntimeException(Strings.get("error_no_internet_connection"));
                                }

                                return acc;
                            });
                })
                .map(acc -> new RequestHeaders()
                    .addHeader("time", ts)
                )
                .flatMap(http -> ServiceLocator.getInstance().get(NetworkingService.class)
                        .performBackendRequestWith401ErrorHandling(
                                "GET",
                                "patient_api/v1/updated_infos",
                                "new_access_token",
                                new ActionContext("")
                                        .put("request", http)
                        )
                )
                .flatMap(res -> {
                    // The LinkedHashSet keeps insertion order and drops duplicates, so "Account"
                    // added by both checks below is reloaded once, and the reloads run in this
                    // order.
                    Set<String> requested = new LinkedHashSet<>();

                    // Measured from the adjusted lower bound; with no saved value it is ten days
                    // plus the seconds since sync began, so at least 864,000.
                    long timeSinceLastCheckSecs = (new Date().getTime() - finalLastModDate.getTime()) / 1000;
                    // If no date comes back, the check below treats the account as never
                    // refreshed.
                    Date lastAccountRefresh = DateHelper.parse(PreferenceStore.getPreferences().getString("lastAccountRefresh", ""), "yyyy-MM-dd HH:mm:ss", DateHelper.timezone_UTC);
                    Log.d(TAG, "last acc refresh: " + lastAccountRefresh);

                    // Example: a last refresh 90 minutes ago is 5,400,000 ms, above the 3,600,000
                    // ms limit, so "Account" is added.
                    if (lastAccountRefresh == null ||
                        now.getTime() - lastAccountRefresh.getTime() > 3600 * 1000 || // last refresh was made more than 1 hour ago
                        accountOnStart // force update if this.accountOnStart is true
                    ) {
                        requested.add("Account");
                        accountOnStart = false;
                    }

                    // 60 * 60 * 24 * 10 is 864,000 seconds; at or beyond it every type is
                    // requested and the server's answer is not examined, so even a failed request
                    // does not set infosFailed.
                    if (timeSinceLastCheckSecs >= 60 * 60 * 24 * 10) {
                        Log.d(TAG, "adding all variants");

                        requested.add("Account");
                        requested.add("Patient");
                        requested.add("Notification");
                        requested.add("LZD");
                        requested.add("Journal");
                        requested.add("Item");
                        requested.add("Crypto::PublicKey");
                        requested.add("Crypto::KeyBundle");
                        requested.add("Crypto::Check");
                        requested.add("Study");

                    } else {
                        // Each item of the XML response contributes its message text as a type
                        // name; names no handler below knows pass through as a "not bound" note.
                        if (res.status == ActionContext.ResultStatus.SUCCESS) {
                            XmlResponse xmlDoc = (XmlResponse) res.get("xml");
                            List<XmlResponse> items = (List<XmlResponse>) xmlDoc.getItems();
                            for (XmlResponse xml : items) {
                                String url = xml.message;
                                Log.d(TAG, "got message from server: " + url);
                                requested.add(url);
                            }

                            SharedPreferences prefs = PreferenceStore.getPreferences();

                            // Local flags add types even when the server reported no change; the
                            // Journal and Item flags are removed only after their sync succeeds
                            // below.
                            if (prefs.getBoolean("lzd_sync_required", false)) {
                                requested.add("LZD");
                            }

                            if (prefs.getBoolean("lbs_sync_required", false)) {
                                requested.add("Journal");
                            }

                            if (prefs.getBoolean("lbs_items_sync_required", false)) {
                                requested.add("Item");
                            }

                            if (prefs.getBoolean("studies_sync_required", false)) {
                                Log.d("ss:", "study event added due flag");
                                requested.add("Study");
                            }

                            // Defaults to true, so the check is added on every sync until the flag
                            // is stored as false.
                            if (prefs.getBoolean("need_to_check_nonrevoked_keys", true)) {
                                Log.d("ss:", "recheck non-revoked event added due flag");
                                requested.add("Crypto::Check");
                            }
                        } else {
                            // A failed request still lets an "Account" entry added above run, but
                            // blocks saving a new "inf_last_mod", so the next sync starts from the
                            // same stored time.
                            infosFailed[0] = true;
                        }
                    }

                    return Observable.fromIterable(requested);
                })
                .concatMap(message -> {
                    // concatMap subscribes to one handler at a time and waits for it to finish, so
                    // reloads never overlap and follow the set's order.
                    Log.d(TAG, "got message: " + message);

                    // Errors from the message reload become a plain string, so a failed
                    // notification refresh does not stop the remaining types.
                    if (message.equals("Notification")) {
                        MessageSource source = ServiceLocator.getInstance().get(MessageSource.class);
                        return source
                            .reloadRemotelyRX(false)
                            .onErrorReturn(error -> {
                                if (error instanceof XMLHelper.XmlException) {
                                    XMLHelper.XmlException e = (XMLHelper.XmlException)error;
                                    Log.e(TAG, "got error code " + e.code + " by messages refresh");
                                }
                                return "error by reload messages";
                            }).map(value -> "finished with: " + value);

                    }

                    // Account and Patient share one reload; its errors are not caught, so a
                    // failure ends the whole sync through the error handler and skips saving
                    // "inf_last_mod".
                    if (message.equals("Account") || message.equals("Patient")) {
                        AccountSource source = ServiceLocator.getInstance().get(AccountSource.class);
                        return source.reloadRX();
                    }

                    if (message.equals("Journal")) {
                        LogbookSource source = ServiceLocator.getInstance().get(LogbookSource.class);
                        return source.syncLogbooksRX()
                                .onErrorReturn(error -> {
                                    Log.e(TAG, "error by syncing logbooks: " + error.getMessage());
                                    return "logbooks: ignore";
                                }).map(value -> {
                                    // "lbs_sync_required" is cleared only when the sync returned a
                                    // real value; the error string leaves it set, so the next sync
                                    // adds Journal again.
                                    if (!value.equals("logbooks: ignore")) {
                                        PreferenceStore.getPreferences().edit().remove("lbs_sync_required").apply();
                                    }
                                    return value;
                                });
                    }

                    if (message.equals("Item")) {
                        LogbookSource source = ServiceLocator.getInstance().get(LogbookSource.class);
                        return source.syncLogbookEventsRX()
                                .onErrorReturn(error -> {
                                    Log.e(TAG, "error by syncing logbook events: " + error.getMessage());
                                    return "logbook items: ignore";
                                }).map(value -> {
                                    // Same rule for logbook items and the
                                    // "lbs_items_sync_required" flag.
                                    if (!value.equals("logbook items: ignore")) {
                                        PreferenceStore.getPreferences().edit().remove("lbs_items_sync_required").apply();
                                    }
                                    return value;
                                });
                    }

                    if (message.equals("LZD")) {
                        LogbookSource source = ServiceLocator.getInstance().get(LogbookSource.class);
                        // Errors become a string so an LZD failure does not end the chain.
                        return source.syncAllLZD()
                                .onErrorReturn(error -> {
                                    Log.e(TAG, "error by syncing all logbooks: " + error.getMessage());
                                    return "all logbooks: ignore";
                                });
                    }

                    if (message.equals("Study")) {
                        StudiesService source = ServiceLocator.getInstance().get(StudiesService.class);
                        return source.syncAllForms().onErrorReturn(error -> {
                            Log.e(TAG, "error by syncing all forms: " + error.getMessage());
                            return "all forms: ignore";
                        });
                    }

                    if (message.equals("Crypto::KeyBundle")) {
                        CryptoService cry = ServiceLocator.getInstance().get(CryptoService.class);
                        // For key bundles only the cache is cleared; the step reports
                        // "crypto_del".
                        return cry.clearCachedKeyBundles(null).map(c -> "crypto_del");
                    }

                    if (message.equals("Crypto::PublicKey")) {
                        CryptoService cry = ServiceLocator.getInstance().get(CryptoService.class);
                        // A changed public key first clears cached bundles, then prepares crypto
                        // with the "crypto_new_key_required" context.
                        return cry
                                .clearCachedKeyBundles(null)
                                .flatMap(context -> {
                                    CryptoService cry2 = ServiceLocator.getInstance().get(CryptoService.class);
                                    return cry2.prepare(new ActionContext("crypto_new_key_required"));
                                })
                                .map(c -> "crypto");
                    }

                    if (message.equals("Crypto::Check")) {
                        CryptoService cry = ServiceLocator.getInstance().get(CryptoService.class);
                        return cry.checkNonRevoked(null).map(c -> "crypto_check");
                    }

                    // Unknown names do not fail the sync; they only add a note to the result list.
                    return Observable.just("" + message + " not bound to update method");
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(result -> {
                    if (infosFailed[0]) {
                        return;
                    }
                    String lastMod1 = DateHelper.format(now, "dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                    PreferenceStore.getPreferences().edit().putString("inf_last_mod", lastMod1).apply();
                })
                .subscribe(
                        result -> {
                            if (result.size() > 0) {
                                Log.d(TAG, "got result: " + result + " (" + result.size() + " elements)");
                            }
                        },

                        error -> {
                            // Any error that reaches here leaves "inf_last_mod" as it was.
                            Log.e(TAG, "error by refreshing: " + error.getMessage());

                            if (error instanceof XMLHelper.XmlException) {
                                XMLHelper.XmlException e = (XMLHelper.XmlException)error;
                                Log.e(TAG, "custom error, code " + e.code);
                                // Code 100 is turned into an "account_deleted" event of type
                                // "account", posted on the AppMessageService held by the
                                // ServiceLocator.
                                if (e.code == 100) {
                                    ServiceLocator.getInstance().get(AppMessageService.class)
                                            .post(new AppMessageEvent("account_deleted")
                                            .type("account")
                                            .desc(e.getMessage())
                                            .code(e.code + "")
                                        );
                                }
                            }
                        }
                );
    }
}
