/*
 * Keeps the patient's key pair, the doctor's public key and the patient–doctor symmetric key
 * bundles available, loading them from storage, a local table and the backend through RxJava
 * pipelines that pass one mutable ActionContext between steps. Most public operations start with
 * prepare, which attaches the last ready account, ensures a doctor public key and a patient key
 * pair exist, downloading or generating and uploading them, and copies keys and key ids into the
 * context. Later steps usually act only on SUCCESS. Bundles go stale 60 days after their date.
 * Static flags shared by all instances guard parallel uploads and mark a freshly generated pair
 * until clear.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.CryptoKeyBundleDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.core.services.crypto.SecureStorage;
import com.elbetec.praxis_app.utils.KeystoreService;

import network.ReachabilityService;

import cipher.Cryptor;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;

import util.ListUtils;
import network.RequestHeaders;
import com.elbetec.praxis_app.utils.DateHelper;
import java.util.concurrent.TimeUnit;

import json.JsonBuilder;
import json.JsonBody;

import common.ServiceLocator;
import common.ActionContext;
import common.ActionContext.ResultStatus;

import crypto.CryptoUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Scheduler;

import storage.PreferenceStore;

/**
 * Several steps fetch the instance registered in ServiceLocator instead of using this, so those
 * steps run with that instance's step log, storage and scheduler.
 */
public class CryptoService {
    private final static String TAG = "cry:";
    /**
     * Set only by generateKeyPairIfNeeded and reset only by clear. While it is true,
     * checkMyKeyDownload turns any key-pair download result into SUCCESS with message
     * revoke_cancelled. Being static, it is shared by every instance for the life of the process.
     */
    private static boolean keyPairExists = false;
    /**
     * A bundle's date plus this many days is compared with now: a bundle dated 59 days ago is
     * still used, one dated 61 days ago is treated as stale and a new one is requested.
     */
    private final static int bundleValidDays = 60;

    /**
     * Performs the asymmetric encrypt, decrypt, import, export and key generation calls; the
     * callers here mostly treat a null return as failure rather than catching exceptions.
     */
    private final Cryptor cryptor = new Cryptor();
    /**
     * Holds keys and key ids under the UserType tags and the spare tags; most checks in this class
     * read it rather than the context, so values written here outlive a single pipeline run.
     */
    private final SecureStorage storage = new SecureStorage();
    /**
     * Raised by uploadIfNeeded just before an upload starts and lowered by logUploadResult when
     * the upload emits, or by clear; another prepare reaching uploadIfNeeded in between skips its
     * own upload.
     */
    private static boolean exporting = false;
    public static String isKeypairExistsTag = "crypto_is_keypair_exists";
    /**
     * Preference key set true after a successful upload, after the server reports an existing
     * non-revoked key, and after a key pair is imported from the server; set false when a new pair
     * is generated. While true, no upload is attempted.
     */
    public static String isKeypairExportedTag = "crypto_is_keypair_exported";

    /**
     * Receives a fresh copy of the step log after every log call, so subscribers hold ordered
     * snapshots that later writes do not change.
     */
    public Subject<LinkedHashMap<String, String>> logObservable = PublishSubject.create();
    /**
     * Built in the constructor from one single-thread executor; prepare and prepareForDecryption
     * subscribe on it and combineWithSymmetricKey observes on it.
     */
    private final Scheduler singleThreadPrepareScheduler;


    /**
     * Ordered step log. check with logIt replaces it; re-logging an existing key updates its value
     * in place, so a step first logged with an empty value and later with ok or fail keeps its
     * first position.
     */
    private LinkedHashMap<String, String> log = new LinkedHashMap<>();

    /**
     * Revokes every non-revoked patient public key on the server except the current one. Example:
     * the server lists ids 5, 7 and 9 and the context's own key id is 7, so 5 and 9 are revoked,
     * two results are collected and the returned count is 2; a later run where the server lists
     * only 7 revokes nothing, returns count 0 and clears the need_to_check_nonrevoked_keys
     * preference.
     */
    public Observable<ActionContext> checkNonRevoked(final ActionContext tsidResult) {
        final ActionContext tsidResult1;

        // A null argument becomes a WAIT context so every later step has an object to read and
        // mark.
        if (tsidResult == null) {
            tsidResult1 = new ActionContext("autocreated", ResultStatus.WAIT);
        } else {
            tsidResult1 = tsidResult;
        }

        Log.d(TAG, "cry: try to checkNonRevoked");
        // prepare runs first because it puts the own patient key id into the context, which
        // tagRevocationIds keeps off the revoke list. If prepare does not end in SUCCESS,
        // fetchNonrevokedIfSuccess emits nothing, toList yields an empty list and the count is 0,
        // which also clears the preference.
        return this.prepare(tsidResult1)
            .flatMap(this::fetchNonrevokedIfSuccess)
            .doOnNext(CryptoService::tagRevocationIds)
            .flatMap(CryptoService::revokeKeysOrSkip)
            .flatMap(keyId -> {
                // Passing null makes revokePublicKey build a fresh context per id; the revokes
                // subscribe on the io scheduler inside flatMap and can run at the same time, so
                // sharing one context would let their keyId, acc and request entries overwrite
                // each other.
                return this.revokePublicKey((Long) keyId, null);
            })
            .doOnNext(CryptoService::setNeedCheckIfFailed)
            .toList().toObservable()
            .map(CryptoService::countNonRevokedCheck);
    }

    /**
     * Wipes stored keys, every cached bundle and both static flags, so the next prepare finds no
     * local key pair and has to download or generate one again.
     */
    public void clear() {
        this.storage.clear();

        DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().deleteAll();

        exporting = false;
        keyPairExists = false;
    }

    /**
     * Deletes all cached key bundles, but only when prepare ends in SUCCESS; otherwise the cache
     * stays and the failure message is logged.
     */
    public Observable<ActionContext> clearCachedKeyBundles(final ActionContext tsidResult) {
        return this.prepare(tsidResult).doOnNext(CryptoService::clearCachedBundlesIfSuccess);
    }

    public Observable<ActionContext> check(final ActionContext tsidResult) {
        return this.check(tsidResult, false);
    }

    /**
     * Confirms the symmetric key can be obtained and only then runs the full prepare. With logIt
     * true, the step log starts over, so logObservable subscribers see only this run's steps.
     */
    public Observable<ActionContext> check(final ActionContext tsidResult, final boolean logIt) {
        final ActionContext safeResult;

        // Unlike most entry points, which default to a WAIT context, a null input here becomes a
        // SUCCESS context.
        if (tsidResult == null) {
            safeResult = new ActionContext("", ResultStatus.SUCCESS);
        } else {
            safeResult = tsidResult;
        }

        if (logIt) {
            this.log = new LinkedHashMap<>();
            log("check_symmetric", "");
        }

        // combineWithSymmetricKey maps every error into an ERROR context, so checkSymmetricResult
        // always receives an item and decides between running prepare and returning an error.
        return this.combineWithSymmetricKey(safeResult)
            .flatMap(result -> checkSymmetricResult(logIt, safeResult, result));
    }

    /**
     * Uploads a new key bundle. Precondition: the context holds a CryptoKeyBundle under key_bundle
     * with both wrapped keys and public key ids; on success the server id is written into that
     * same object, so callers holding it see the id.
     */
    public Observable<ActionContext> createKeyBundle(ActionContext context) {
        return Observable.just(context)
            .zipWith(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountCreateBundle)
            .flatMap(CryptoService::sendCreateKeyBundleRequest)
            .map(CryptoService::parseCreateKeyBundleResponse);
    }

    /**
     * Fetches one bundle by server id. The result is SUCCESS only when the wrapped key targets the
     * own patient key id found in the context, so the context is expected to come from
     * prepareForDecryption or prepare.
     */
    public Observable<ActionContext> downloadKeyBundle(long bundleID, ActionContext context) {
        if (context == null) {
            context = new ActionContext("autocreated", ResultStatus.WAIT);
        }

        // Stored in the context because requestKeyBundleDownload builds the URL from this entry,
        // not from the parameter.
        context.put("bundle_id", bundleID);

        final long finalBundleID = bundleID;

        // zipWith pairs the single context with the first account emitted, so at most one request
        // is made; if no account is emitted, nothing follows.
        return Observable.just(context)
            .zipWith(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountDownloadBundle)
            .flatMap(CryptoService::requestKeyBundleDownload)
            .map((ActionContext result) -> parseKeyBundleResponse(finalBundleID, result));
    }

    /**
     * Downloads the patient key pair from the server and imports it. The symmetric key is obtained
     * first because the private key arrives encrypted with it; if that step fails,
     * requestPrivateKeys skips the request and importKeyPair passes the ERROR through.
     */
    public Observable<ActionContext> downloadKeyPair(ActionContext context) {
        final ActionContext safeContext;
        if (context == null) {
            safeContext = new ActionContext("autocreated", ResultStatus.WAIT);
        } else {
            safeContext = context;
        }

        Log.d(TAG, "cry: try to download keypair from server");

        return this.combineWithSymmetricKey(safeContext)
            .zipWith(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountDownloadKeyPair)
            .flatMap(CryptoService::requestPrivateKeys)
            .map(this::importKeyPair);
    }

    /**
     * Asks the server for the newest bundle addressed to the given owner type; the owner decides
     * which recipient id is sent, see requestLatestKeyBundle.
     */
    public Observable<ActionContext> downloadLatestKeyBundle(UserType owner, ActionContext context) {
        if (context == null) {
            context = new ActionContext("autocreated", ResultStatus.WAIT);
        }

        context.put("type", owner);

        return Observable.just(context)
            .zipWith(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountLatest)
            .flatMap(CryptoService::requestLatestKeyBundle)
            .map(CryptoService::parseLatestKeyBundle);
    }

    /**
     * Uses debug true, which lets a fresh cached bundle be reused instead of always downloading.
     */
    public Observable<ActionContext> getLatestKeyBundle(final ActionContext tsidResult) {
        return this.getLatestKeyBundle(tsidResult, true);
    }

    /**
     * Runs prepare, then looks for a cached patient bundle wrapped for the own key, and downloads
     * or creates one when the lookup leaves message crypto_new_key_required. With debug false the
     * cache lookup never accepts a bundle, so every call goes to the server.
     */
    public Observable<ActionContext> getLatestKeyBundle(final ActionContext tsidResult, final boolean debug) {
        return this.prepare(tsidResult)
            .flatMap((ActionContext result) -> findLocalLatestBundle(debug, result))
            .flatMap(this::downloadLatestIfRequired);
    }

    public void encryptPrivateKeysIfNeeded() {
        Log.d(TAG, "encryptPrivateKeyIfNeeded");
    }

    /**
     * Returns a bundle by id from the local table when present, otherwise downloads it; only the
     * patient's own key pair is needed, so it uses the lighter prepareForDecryption instead of
     * prepare.
     */
    public Observable<ActionContext> getKeyBundle(long bundleID, ActionContext context) {
        if (context == null) {
            context = new ActionContext("autocreated", ResultStatus.WAIT);
        }

        // Read back by findLocalBundle and, after a miss, by downloadIfRequired.
        context.put("bundle_id", bundleID);

        return this.prepareForDecryption(context, false)
            .flatMap(CryptoService::findLocalBundle)
            .flatMap(CryptoService::downloadIfRequired);
    }

    /**
     * Fetches the ids of all non-revoked public keys of the account owner; parseNonrevokedKeys
     * leaves them under ids and sets SUCCESS only when the list is not empty.
     */
    public Observable<ActionContext> getNonrevokedPublicKeys(final ActionContext tsidResult) {
        final ActionContext safeTsidResult;

        if (tsidResult == null) {
            safeTsidResult = new ActionContext("autocreated", ResultStatus.WAIT);
        } else {
            safeTsidResult = tsidResult;
        }

        Log.d(TAG, "cry: try to get getNonrevokedPublicKeys from server");

        // subscribeOn moves the subscription, and so the account lookup and request start, onto
        // the io scheduler.
        return Observable.zip(Observable.just(safeTsidResult), ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountNonrevoked)
            .subscribeOn(Schedulers.io())
            .flatMap(CryptoService::requestNonrevoked)
            .doOnNext(CryptoService::parseNonrevokedKeys);
    }

    public PrivateKey getStoredPatientPrivateKey() {
        return this.storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());
    }

    /**
     * Posts the partner's wrapped key for an existing bundle. Precondition: key_bundle in the
     * context has id, partner_pk_id and encryptedPartnerKey set; a result is only logged, never
     * stored.
     */
    public Observable<ActionContext> addWrappedKey(ActionContext context) {
        return Observable.just(context)
            .zipWith(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountAddWrappedKey)
            .flatMap(CryptoService::requestAddWrappedKey)
            .doOnNext(CryptoService::logAddWrappedResult);
    }

    /**
     * Re-wraps bundle keys for the doctor's current public key. The server returns the doctor key
     * and the bundles of both sides; each bundle whose key can be unwrapped is re-encrypted and
     * posted through addWrappedKey. The returned context is always ok and SUCCESS, whatever
     * happened to the individual bundles.
     */
    public Observable<ActionContext> partnerNeedReencryption(final ActionContext tsidResult) {
        // Set before any network call and removed only in parsePartnerKeyResponse when the server
        // lists zero bundles, so a failed or partial run leaves the flag set.
        PreferenceStore.getPreferences().edit().putBoolean("partner_needs_reencryption", true).apply();

        // toList waits until every addWrappedKey call has emitted before logProcessedParcels
        // builds the final context.
        return ServiceLocator.getInstance().get(CryptoService.class).prepare(tsidResult)
            .zipWith(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountPartner)
            .flatMap(CryptoService::requestPartnerReencryption)
            .map(this::parsePartnerKeyResponse)
            .flatMap(CryptoService::partnerBundlesToContext)
            .flatMap(CryptoService::addWrappedKeyIfSuccess)
            .toList().toObservable()
            .map(CryptoService::logProcessedParcels);
    }


    /**
     * Attaches the account, marks the context SUCCESS and loads the own key pair and key id from
     * storage; unlike prepare, it neither downloads nor generates keys, nor checks the doctor key
     * or symmetric key.
     */
    public Observable<ActionContext> prepareForDecryption(final ActionContext tsidResult, final boolean logIt) {
        final ActionContext safeResult;

        if (tsidResult == null) {
            safeResult = new ActionContext("autocreated", ResultStatus.WAIT);
        } else {
            safeResult = tsidResult;
        }

        // The subscription starts on the shared single-thread scheduler, as in prepare.
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
            .subscribeOn(this.singleThreadPrepareScheduler)
            .map(result -> attachAccountDecryption(safeResult, result))
            .flatMap(this::loadLocalKeyPairForDecryption);
    }

    public Observable<ActionContext> prepare(final ActionContext result) {
        return this.prepare(result, false);
    }

    /**
     * Creates the scheduler used by prepare and prepareForDecryption and asks storage to prepare a
     * spare key pair, which generateKeyPairIfNeeded later looks up under the spare_puk and
     * spare_prk tags.
     */
    public CryptoService() {
        this.storage.prepareSpareKeyPair("spare");
        this.singleThreadPrepareScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    }

    /**
     * Re-wraps every local patient bundle wrapped for the own key to the doctor key held in the
     * context after prepare, then posts each re-wrapped key; bundles that cannot be re-wrapped are
     * dropped by the filter.
     */
    public Observable<ActionContext> reencryptAllLocal(ActionContext context) {
        return ServiceLocator.getInstance().get(CryptoService.class).prepare(context)
            .zipWith(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountReencrypt)
            .flatMap(this::reencryptLocalBundles)
            .filter(CryptoService::isSuccess)
            .flatMap(CryptoService::addWrappedKeyForReencrypt);
    }

    /**
     * Asks the server to mark one public key id as revoked; status becomes SUCCESS only for an
     * HTTP code from 200 to 299.
     */
    public Observable<ActionContext> revokePublicKey(final Long keyId, ActionContext context) {
        if (context == null) {
            context = new ActionContext("autocreated", ResultStatus.WAIT);
        }

        Log.d(TAG, "cry: try to revokePublicKey on server");

        // Read by requestRevoke to build the id header.
        context.put("keyId", keyId);

        return Observable.zip(Observable.just(context), ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountRevoke)
            .subscribeOn(Schedulers.io())
            .flatMap(CryptoService::requestRevoke)
            .doOnNext(CryptoService::checkRevokeResponse);
    }

    /**
     * Uploads the locally stored patient key pair, with the private key encrypted by secret_key,
     * which the context must already hold from combineWithSymmetricKey.
     */
    public Observable<ActionContext> uploadKeyPair(final ActionContext result) {
        final ActionContext safeResult;

        if (result == null) {
            safeResult = new ActionContext("autocreated", ResultStatus.WAIT);
        } else {
            safeResult = result;
        }

        // The account is zipped in before subscribeOn, so the whole chain, including the account
        // lookup, is subscribed on the io scheduler.
        return Observable.just(safeResult)
            .zipWith(ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount(), CryptoService::attachAccountUpload)
            .subscribeOn(Schedulers.io())
            .flatMap(this::requestUploadKeyPair);
    }

    //PRIVATE
    private Observable<ActionContext> combineWithSymmetricKey(final ActionContext result) {
        // Obtains the symmetric secret key and puts it under secret_key. Errors from any branch
        // are turned into an ERROR context by onErrorReturn, so subscribers never see onError from
        // this method.
        KeystoreService ks = ServiceLocator.getInstance().get(KeystoreService.class);

        // take(1) reads only the current keystore state; later state changes do not rerun the
        // check.
        return ks.getSubject()
            .take(1L)
            .flatMap((KeystoreService.Event event) -> handleSymmetricState(result, ks, event))
            .observeOn(singleThreadPrepareScheduler)
            .onErrorReturn((Throwable e) -> markErrorFromThrowable(result, e));
    }

    /**
     * Downloads the public key of the given owner type and stores it through
     * parsePublicKeyResponse; SUCCESS requires both an importable key and a key id.
     */
    private Observable<ActionContext> downloadPublicKey(final UserType owner, ActionContext result) {
        if (result == null) {
            result = new ActionContext("autocreated", ResultStatus.WAIT);
        }

        result.put("type", owner);

        Observable<ActionContext> stream1 = Observable.just(result);

        Observable<Account> stream2 = ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount();

        // zip emits only when both sources have an item, so the request runs at most once and not
        // at all without an account.
        return Observable.zip(stream1, stream2, CryptoService::attachAccountDownloadPublicKey)
            .flatMap(CryptoService::requestPublicKeyByOwner)
            .map(this::parsePublicKeyResponse);

    }

    /**
     * On SUCCESS the symmetric key is in the context and prepare continues with the same logging
     * setting; otherwise the context is marked ERROR and returned without any key checks.
     */
    private ObservableSource<ActionContext> checkSymmetricResult(boolean logIt, ActionContext safeResult, ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) { //got symmetric key
            CryptoService cryptoService = ServiceLocator.getInstance().get(CryptoService.class);

            if (logIt) {
                log("check_symmetric", "ok");
            }

            return cryptoService.prepare(result, logIt);
        } else {
            if (logIt) {
                log("check_symmetric", "error_no_symmetric");
            }

            safeResult.status = ResultStatus.ERROR;

            return Observable.just(safeResult);
        }
    }

    /**
     * Emitting nothing on failure ends the chain early: no revokes run and toList produces an
     * empty list.
     */
    private ObservableSource<ActionContext> fetchNonrevokedIfSuccess(final ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            return this.getNonrevokedPublicKeys(result);
        }

        return Observable.empty();
    }

    /**
     * Runs after parseNonrevokedKeys whatever its status, because that parser stores ids even when
     * it leaves status ERROR.
     */
    private static void tagRevocationIds(final ActionContext result) {
        List<Long> oldIds = (List<Long>) result.get("ids");

        if (oldIds != null) {

            // The own key id was put into the context by prepare; keeping it out of the list
            // prevents revoking the key in use.
            final Long myOldKeyId = (Long) result.get(UserType.PATIENT.getKeyIdTag());

            // If the own key id is null, every id differs from it and all listed keys are kept for
            // revoking. Example: ids 3 and 8 with own id 8 leave only 3.
            List<Long> ids = ListUtils.filter(oldIds, idx -> isDifferentFrom(myOldKeyId, idx));

            Log.d(TAG, "to revoke count: " + ids.size());

            //need to feed this list of keys to new OBSERVABLE and revoke
            result.put("ids", ids);
        }
    }

    /**
     * Ignores status: a missing ids entry yields no revokes, and an empty list also yields none.
     */
    private static ObservableSource<Long> revokeKeysOrSkip(final ActionContext result) {
        List<Long> ids = (List<Long>) result.get("ids");
        if (ids != null) {
            return Observable.fromIterable(ids);
        } else {
            Log.d(TAG, "no keys to revoke, this is ok");
            return Observable.empty();
        }
    }

    /**
     * Applied to each revoke result; any non-SUCCESS result sets the preference so a later run
     * checks again.
     */
    private static void setNeedCheckIfFailed(final ActionContext result) {
        if (result.status != ResultStatus.SUCCESS) {
            PreferenceStore.getPreferences().edit().putBoolean("need_to_check_nonrevoked_keys", true).apply();
        }
    }

    /**
     * The size counts revoke attempts that emitted, not keys on the server. Only a run with zero
     * attempts clears the recheck preference.
     */
    private static ActionContext countNonRevokedCheck(final List<ActionContext> ids) {
        Log.d(TAG, "checking non-revoked keys finished, count keys: " + ids.size());

        if (ids.size() == 0) {
            Log.d(TAG, "stop checking non-revoked");
            PreferenceStore.getPreferences().edit().putBoolean("need_to_check_nonrevoked_keys", false).apply();
        }

        return new ActionContext("", ResultStatus.SUCCESS).put("count", ids.size());
    }

    /**
     * Uses equals on the listed id, so a null own id compares as different and a listed id must
     * not be null.
     */
    private static boolean isDifferentFrom(Long myOldKeyId, Long idx) {
        return !idx.equals(myOldKeyId);
    }

    /**
     * Runs as a side effect; the context passes on unchanged in both branches.
     */
    private static void clearCachedBundlesIfSuccess(ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            Log.d(TAG, "deleted cached key bundles");

            DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().deleteAll();
        } else {
            Log.d(TAG, "cached key bundles are NOT deleted: " + result.message);
        }
    }

    /**
     * Only the literal ok reply together with a non-null secureKey counts; anything else becomes
     * an error that combineWithSymmetricKey turns into an ERROR context.
     */
    private static ObservableSource<ActionContext> checkRemoteSymmetricResult(KeystoreService ks, ActionContext result, String response) {
        if ("ok".equals(response) && ks.secureKey != null) {
            Log.d(TAG, "cry: Remote check returned 'OK', key is now available.");
            result.put("secret_key", ks.secureKey);
            return Observable.just(result);
        } else {
            Log.e(TAG, "cry: Remote check did not return a success status. Got: " + response);
            return Observable.error(new Throwable("error_remote_check_failed"));
        }
    }

    /**
     * Three cases: OK uses the key already in the keystore; SECRETKEYMISSING, SECRETKEYPRESENT or
     * OKOLD while the network reports a connection triggers a remote check; every other state, or
     * any of those three states while offline, fails with error_cannot_get_secret_key.
     */
    private static ObservableSource<ActionContext> handleSymmetricState(ActionContext result, KeystoreService ks, KeystoreService.Event event) {
        Log.d(TAG, "cry: Initial symmetric key state is: " + event.state);

        if (event.state == KeystoreService.State.OK) {
            result.put("secret_key", ks.secureKey);
            return Observable.just(result);

        } else if ((event.state == KeystoreService.State.SECRETKEYMISSING || event.state == KeystoreService.State.SECRETKEYPRESENT || event.state == KeystoreService.State.OKOLD) && ServiceLocator.getInstance().get(ReachabilityService.class).status.isConnected()) {
            Log.d(TAG, "cry: Key state requires remote check. Chaining checkRemoteStatusRX()...");
            return ks.checkRemoteStatusRX()
                .flatMap(response -> checkRemoteSymmetricResult(ks, result, response));
        } else {
            Log.e(TAG, "cry: Cannot obtain symmetric key. State: " + event.state);
            return Observable.error(new Throwable("error_cannot_get_secret_key"));
        }
    }


    /**
     * Marks the same context object that entered the chain, so the caller's reference sees the
     * ERROR and the throwable's message, or error_unknown when the message is null.
     */
    private static ActionContext markErrorFromThrowable(final ActionContext result, Throwable throwable) {
        result.status = ResultStatus.ERROR;
        result.message = throwable.getMessage() != null ? throwable.getMessage() : "error_unknown";
        return result;
    }

    /**
     * Zip combiner: adds the account under acc and returns the same context; the other
     * attachAccount helpers below do the same, and attachAccountDecryption also marks SUCCESS.
     */
    private static ActionContext attachAccountCreateBundle(final ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Posts the bundle with two wrapped keys, the patient's under my_pk_id and the doctor's under
     * partner_pk_id. The request body is handed over under request; the response is parsed in
     * parseCreateKeyBundleResponse.
     */
    private static ObservableSource<ActionContext> sendCreateKeyBundleRequest(ActionContext result) {
        Log.d(TAG, "cry: performing createKeyBundle server request");

        Account acc = (Account) result.get("acc");
        CryptoKeyBundle bundle = (CryptoKeyBundle) result.get("key_bundle");

        // Both wrapped keys hold the same symmetric key encrypted for each side, see
        // createAndUploadBundle.
        JsonBody request = JsonBuilder.object()
            .put("key_bundle",
                JsonBuilder.object()
                    .put("wrapped_keys",
                        JsonBuilder.array()
                            .add(JsonBuilder.object()
                                .put("public_key_id", bundle.my_pk_id)
                                .put("key_enc", bundle.encryptedKey)
                                .build())
                            .add(JsonBuilder.object()
                                .put("public_key_id", bundle.partner_pk_id)
                                .put("key_enc", bundle.encryptedPartnerKey)
                                .build())
                            .build()
                    )
                    .build()
            )
            .build();

        result.put("request", request);

        NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

        return ns.performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/crypto/key_bundles", "new_access_token", result);
    }

    /**
     * Starts from ERROR and flips to SUCCESS only when the response carries key_bundle.id, which
     * is then copied into the bundle from the context; an incoming ERROR passes through untouched.
     */
    private static ActionContext parseCreateKeyBundleResponse(ActionContext result) {
        if (result.status != ResultStatus.ERROR) {
            result.status = ResultStatus.ERROR;

            JsonBody json = (JsonBody) result.get("json");

            Log.d(TAG, "cry: got createKeyBundle json");

            Long id = json.get("key_bundle").get("id").asLong();

            if (id != null) {
                Log.d(TAG, "cry: got server id result: " + id);
                CryptoKeyBundle bundle = (CryptoKeyBundle) result.get("key_bundle");
                bundle.id = id;
                result.status = ResultStatus.SUCCESS;
            }
        }

        return result;
    }

    /**
     * Builds a bundle from the wrapped key, owner type and public key id in the response. Any
     * missing field gives ERROR with error_bundle_inconsistent; otherwise the bundle is saved and
     * SUCCESS requires both a public key id equal to the own confirmed id and a key that getKey
     * can return.
     */
    private static ActionContext parseKeyBundleResponse(long bundleID, ActionContext result) {
        if (result.status != ResultStatus.ERROR) {
            result.status = ResultStatus.ERROR;

            JsonBody json = (JsonBody) result.get("json");

            Log.d(TAG, "cry: got downloadKeyBundle json");

            String keyEnc = json.get("wrapped_key").get("key_enc").asString();
            String updatedAt = json.get("wrapped_key").get("updated_at").asString();
            String owner = json.get("key_bundle").get("owner_type").asString();
            Long pk = json.get("wrapped_key").get("public_key_id").asLong();

            // All four fields are required; the date is the only one tolerated when unparsable,
            // see below.
            if (keyEnc != null && updatedAt != null && owner != null && pk != null) {
                final Long myConfirmedKeyId = (Long) result.get(UserType.PATIENT.getKeyIdTag());

                CryptoKeyBundle bundle = new CryptoKeyBundle();
                bundle.id = bundleID;
                bundle.encryptedKey = keyEnc;
                bundle.userType = owner;
                bundle.my_pk_id = pk;
                // The timestamp is parsed as UTC with milliseconds and a zone suffix; when parsing
                // returns null, bundle.date is left at whatever the new object holds.
                Date date = DateHelper.parse(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", DateHelper.timezone_UTC);
                if (date != null) bundle.date = date;

                // Saved before the usability check, so a bundle wrapped for another key is cached
                // too and returned under key_bundle with key_bundle_cannot_be_used.
                saveBundleLocally(bundle);

                result.put("key_bundle", bundle);

                byte[] key = bundle.getKey();

                if (pk.equals(myConfirmedKeyId) && key != null) {
                    Log.d(TAG, "cry: keyBundle parced successfully: " + key.length + " bytes");
                    result.status = ResultStatus.SUCCESS;
                } else {
                    Log.d(TAG, "cry: this keyBundle is correctly loaded, but cannot be used (does match to current account key pair?");
                    result.status = ResultStatus.ERROR;
                    result.message = "key_bundle_cannot_be_used";
                }
            } else {
                result.message = "error_bundle_inconsistent";
            }
        }

        return result;
    }

    private static ActionContext attachAccountDownloadKeyPair(ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Skips the request when the symmetric key step already failed, so importKeyPair sees the same
     * ERROR and returns it unchanged.
     */
    private static ObservableSource<ActionContext> requestPrivateKeys(final ActionContext result) {
        if (result.status != ResultStatus.ERROR) {
            Log.d(TAG, "cry: performing downloadPrivateKeys server request");

            NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
            return ns.performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/private_keys", "new_access_token", result);
        } else {
            return Observable.just(result);
        }
    }

    /**
     * Decrypts the downloaded private key with the symmetric key, imports it, then imports the
     * public key and reads its id; each step runs only if the previous one worked. SUCCESS is set
     * only after the id is present, and each stored key stays in storage even when a later step
     * fails.
     */
    private ActionContext importKeyPair(ActionContext result) {
        if (result.status != ResultStatus.ERROR) {
            result.status = ResultStatus.ERROR;

            JsonBody json = (JsonBody) result.get("json");

            Log.d(TAG, "cry: got keypair result");

            // A NULL keypair means the server has none for this account; the message
            // error_download_keypair then lets generateKeyPairIfNeeded create a new pair.
            if (json.get("keypair").type != JsonBody.Type.NULL) {
                Log.d(TAG, "cry: result is success, import keys");

                // Put into the context by combineWithSymmetricKey in downloadKeyPair.
                byte[] key = (byte[]) result.get("secret_key");

                String hexKey = json.get("keypair").get("private_key").get("ciphertext").asString();

                if (hexKey != null) {
                    Log.d(TAG, "hex key is ok");

                    // The ciphertext arrives hex-encoded; it is decoded to bytes before symmetric
                    // decryption.
                    CryptoUtils.DecryptResult decryptResult = CryptoUtils.decrypt(CryptoUtils.hexToBytes(hexKey), key);

                    if (decryptResult != null) {
                        //prk is decrypted
                        byte[] prk = decryptResult.data;

                        Log.d(TAG, "prk is decrypted: " + prk.length);

                        // The decrypted bytes are the encoded private key and must be imported
                        // before storage can hold them.
                        PrivateKey privateKey = cryptor.importPrivateKey(prk);

                        if (privateKey != null) {
                            Log.d(TAG, "imported prk ok");
                            //import succeeded

                            this.storage.setPrivateKey(UserType.PATIENT.getPrivateKeyTag(), privateKey);

                            result.put(UserType.PATIENT.getPrivateKeyTag(), privateKey);

                            // The private key is already stored at this point, so a failure from
                            // here on leaves a stored private key without a matching public key.
                            String stringPublicKey = json.get("keypair").get("public_key").get("key").asString();

                            //public key exists
                            if (stringPublicKey != null) {
                                PublicKey publicKey = cryptor.importPublicKey(stringPublicKey);

                                if (publicKey != null) {
                                    Log.d(TAG, "imported public ok");
                                    //importing puk ok
                                    this.storage.setPublicKey(UserType.PATIENT.getPublicKeyTag(), publicKey);
                                    result.put(UserType.PATIENT.getPublicKeyTag(), publicKey);

                                    Long keyId = json.get("keypair").get("public_key").get("id").asLong();

                                    if (keyId != null) {
                                        Log.d(TAG, "id is okay");
                                        //key id ok
                                        PreferenceStore.getPreferences().edit().putLong(UserType.PATIENT.getKeyIdTag(), keyId).apply();

                                        // The key id is written to the preference store under the
                                        // patient key-id tag before SUCCESS is set.
                                        result.status = ResultStatus.SUCCESS;

                                        // A pair that came from the server needs no upload, so the
                                        // exported flag keeps verifySymmetricBeforeUpload from
                                        // sending it back.
                                        PreferenceStore.getPreferences().edit().putBoolean(isKeypairExportedTag, true).apply(); //mark it as exported since it is from server

                                    } else Log.e(TAG, "cry: cannot get pk id, this is error too");

                                } else Log.e(TAG, "cry: pk exists, but import failed");

                            } else Log.e(TAG, "cry: error - cannot get pk from parcel");

                        } else Log.e(TAG, "cry: error - prk is decrypted, but import failed");

                    } else Log.e(TAG, "cry: error - cannot decrypt private key");
                }

                // Set on every path through this branch, also after a successful import;
                // checkMyKeyDownload reads the message only once status is ERROR.
                result.message = "error_import_keypair";

            } else result.message = "error_download_keypair";
        }

        return result;
    }

    private static ActionContext attachAccountLatest(ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Sends the recipient as query entries. For PATIENT the id is the account's userId; for USER
     * it is the doctor's userID, or "0" when the account has no doctor.
     */
    private static ObservableSource<ActionContext> requestLatestKeyBundle(ActionContext result) {
        Log.d(TAG, "cry: performing downloadLatestKeyBundle server request");

        UserType type = (UserType) result.get("type");
        Account acc = (Account) result.get("acc");

        String ownerId = acc.userId;

        // Example: a USER request for an account whose doctor has userID 17 sends recipient[id] 17
        // and recipient[type] User.
        if (type == UserType.USER) {
            ownerId = (acc.doctor != null) ? acc.doctor.userID : "0";
        }

        Object query = new RequestHeaders()
            .addHeader("recipient[id]", ownerId)
            .addHeader("recipient[type]", UserType.typeValue(type))
            .getHeaders();

        result.put("request", query);

        NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

        return ns.performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/key_bundles/latest", "new_access_token", result);
    }

    /**
     * Needs the bundle id, wrapped key, timestamp and public key id; any missing value leaves
     * ERROR. The bundle is only placed in the context here; validateDownloadedBundle saves and
     * checks it.
     */
    private static ActionContext parseLatestKeyBundle(ActionContext result) {
        if (result.status != ResultStatus.ERROR) {
            result.status = ResultStatus.ERROR;

            JsonBody json = (JsonBody) result.get("json");

            Log.d(TAG, "cry: downloadLatestKeyBundle got json");

            Long kid = json.get("key_bundle").get("id").asLong();
            String key = json.get("wrapped_key").get("key_enc").asString();
            String safeDate = json.get("wrapped_key").get("updated_at").asString();
            Long pk = json.get("wrapped_key").get("public_key_id").asLong();

            if (kid != null && key != null && safeDate != null && pk != null) {
                Date bundleDate = DateHelper.parse(safeDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", DateHelper.timezone_UTC);
                CryptoKeyBundle bundle = new CryptoKeyBundle();
                bundle.encryptedKey = key;
                bundle.id = kid;
                bundle.my_pk_id = pk;
                // An unparsable timestamp falls back to now, so such a bundle counts as fresh for
                // the full 60 days in validateDownloadedBundle.
                bundle.date = (bundleDate != null) ? bundleDate : new Date();

                Log.d(TAG, "cry: bundle downloaded");
                result.status = ResultStatus.SUCCESS;
                result.put("key_bundle", bundle);
            } else Log.d(TAG, "cry: data is wrong");
        }

        return result;
    }

    private static ActionContext attachAccountDownloadPublicKey(ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Same id choice as requestLatestKeyBundle, sent as owner entries; for USER without a doctor
     * the owner id is "0".
     */
    private static ObservableSource<ActionContext> requestPublicKeyByOwner(ActionContext result) {
        Log.d(TAG, "cry: performing downloadPublicKey server request");

        UserType owner = (UserType) result.get("type");
        Account acc = (Account) result.get("acc");

        String ownerId = acc.userId;

        if (owner == UserType.USER) {
            ownerId = (acc.doctor != null) ? acc.doctor.userID : "0";
        }

        Object query = new RequestHeaders()
            .addHeader("owner[id]", ownerId)
            .addHeader("owner[type]", UserType.typeValue(owner))
            .getHeaders();

        result.put("request", query);

        NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

        return ns.performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/public_keys/by_owner", "new_access_token", result);
    }

    /**
     * Starts from ERROR; SUCCESS needs success true, an importable key and a key id. The key is
     * stored under the owner's tag as soon as it imports, even if the id is missing.
     */
    private ActionContext parsePublicKeyResponse(ActionContext result) {
        if (result.status != ResultStatus.ERROR) {
            result.status = ResultStatus.ERROR;

            JsonBody json = (JsonBody) result.get("json");

            if (json.get("success").asBoolean(false)) {
                // A missing key string becomes an empty string, which is passed to
                // importPublicKey; only a non-null import result continues.
                String stringKey = json.get("public_key").get("key").asString("");
                UserType type = (UserType) result.get("type");

                PublicKey key = cryptor.importPublicKey(stringKey);

                if (key != null) {
                    //read converted & save
                    Log.d(TAG, "cry: public key successfully read from server");

                    this.storage.setPublicKey(type.getPublicKeyTag(), key);
                    result.put("key", key);

                    Long keyId = json.get("public_key").get("id").asLong();

                    // The key id is stored together with the key, so checkDoctorDownload can read
                    // both back from storage.
                    if (keyId != null) {
                        result.status = ResultStatus.SUCCESS;
                        this.storage.setId(type.getKeyIdTag(), keyId);
                        result.put("key_id", keyId);
                    } else Log.e(TAG, "key id missing");
                }
            }
        }

        return result;
    }

    /**
     * Looks up the cached bundle by id only when the context is SUCCESS; a miss leaves the status
     * alone and marks the message for downloadIfRequired.
     */
    private static ObservableSource<ActionContext> findLocalBundle(ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            Long bundleID = (Long) result.get("bundle_id");

            CryptoKeyBundle bundle = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().queryBuilder().where(CryptoKeyBundleDao.Properties.Id.eq(bundleID)).limit(1).unique();

            if (bundle != null) {
                Log.d(TAG, "cry: getKeyBundle found local bundle created " + bundle.date);
                result.put("key_bundle", bundle);
            } else {
                // The marker message, not the status, tells the next step that a download is
                // needed.
                result.message = "crypto_download_bundle_required";
            }
        }

        return Observable.just(result);
    }

    /**
     * Passes the same context on, so the bundle id and the own key id from prepareForDecryption
     * reach parseKeyBundleResponse.
     */
    private static ObservableSource<ActionContext> downloadIfRequired(ActionContext result) {
        if (result.status == ResultStatus.SUCCESS && result.message.equals("crypto_download_bundle_required")) {
            //download bundle from server
            Long bundleID = (Long) result.get("bundle_id");
            return ServiceLocator.getInstance().get(CryptoService.class).downloadKeyBundle(bundleID, result);
        }

        return Observable.just(result);
    }

    /**
     * Picks the newest cached bundle of user type Patient wrapped for the own key id. A stale or
     * unusable bundle, a partner key id of -1, a missing bundle, or debug false all leave message
     * crypto_new_key_required with status unchanged.
     */
    private static ObservableSource<ActionContext> findLocalLatestBundle(boolean debug, ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            Long pk = (Long) result.get(UserType.PATIENT.getKeyIdTag());

            Log.d(TAG, "cry: try to find latest keyBunlde that matches my PK");

            CryptoKeyBundleDao dao = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao();

            // orderDesc on date with limit 1 keeps only the most recent matching bundle.
            CryptoKeyBundle lastBundle = dao.queryBuilder()
                .where(CryptoKeyBundleDao.Properties.UserType.eq(UserType.typeValue(UserType.PATIENT)),
                    CryptoKeyBundleDao.Properties.My_pk_id.eq(pk))
                .orderDesc(CryptoKeyBundleDao.Properties.Date)
                .limit(1)
                .build()
                .unique();

            // With debug false this branch is never taken, so the local bundle is ignored and a
            // new one is requested.
            if (debug && lastBundle != null) {
                Log.d(TAG, "cry: getLatestKeyBundle found local bundle created " + lastBundle.date);

                //check if bundle is still fresh.
                //if its less than N days from now
                Date bundleExpires = DateHelper.addDays(lastBundle.date, bundleValidDays);
                Date now = new Date();

                // The partner key id check comes before the age check, so a marked bundle is
                // replaced even when it is still fresh.
                if (lastBundle.partner_pk_id == -1) {
                    Log.d(TAG, "cry: partner change public key, request new one");
                    result.message = "crypto_new_key_required";

                } else if (bundleExpires.getTime() < now.getTime()) {
                    Log.d(TAG, "cry: local bundle is too old, request new one");
                    result.message = "crypto_new_key_required";

                } else {
                    Log.d(TAG, "cry: this local bundle is " + DateHelper.getDateDiff(now, bundleExpires, TimeUnit.DAYS) + " days valid, using this one");

                    // A bundle whose key cannot be read is still put under key_bundle below, but
                    // the message asks for a new one.
                    byte[] key = lastBundle.getKey();

                    if (key != null) {
                        Log.d(TAG, "cry: got key from bundle, " + key.length + " bytes");
                    } else {
                        Log.d(TAG, "cry: cannot use key from this bundle, this is probably an unrecoverable error, request new bundle");
                        result.message = "crypto_new_key_required";
                    }

                    result.put("key_bundle", lastBundle);
                }

            } else {
                // Reached when no bundle matches or when debug is false.
                Log.d(TAG, "cry: cannot find stored bundle, request new");
                result.message = "crypto_new_key_required";
            }
        }

        return Observable.just(result);
    }

    /**
     * Checks a downloaded latest bundle: saves it, rejects it when older than 60 days, compares
     * its my_pk_id with the own key id held in the context, and requires a readable key. Every
     * rejection sets ERROR with crypto_new_key_required, which createAndUploadBundle reacts to.
     */
    private static void validateDownloadedBundle(ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            CryptoKeyBundle downloadedBundle = (CryptoKeyBundle) result.get("key_bundle");

            Log.d(TAG, "cry: downloaded bundle with id");

            // Saved before any check, so even a rejected bundle replaces the cached row with the
            // same id.
            saveBundleLocally(downloadedBundle);

            // Example: a bundle dated 70 days ago expires 10 days ago, so it is rejected; one
            // dated 20 days ago has 40 days left.
            Date bundleExpires = DateHelper.addDays(downloadedBundle.date, bundleValidDays);
            Date now = new Date();

            if (bundleExpires.getTime() < now.getTime()) {
                Log.d(TAG, "cry: bundle from server is too old, request new one");
                result.message = "crypto_new_key_required";
                result.status = ResultStatus.ERROR;

            } else {
                Log.d(TAG, "cry: this bundle from server is " + DateHelper.getDateDiff(now, bundleExpires, TimeUnit.DAYS) + " days valid, try to use this one");

                // The own key id was put into the context by prepare through checkKeyIds.
                final Long myConfirmedKeyId = (Long) result.get(UserType.PATIENT.getKeyIdTag());

                if (downloadedBundle.my_pk_id == myConfirmedKeyId) {
                    Log.d(TAG, "cry: PK of downloaded bundle matches to my local, accept it");

                    byte[] key = downloadedBundle.getKey();

                    if (key != null) {
                        Log.d(TAG, "cry: got key from bundle, " + key.length + " bytes");
                    } else {
                        Log.d(TAG, "cry: cannot use key from this server bundle, this is probably an unrecoverable error, request new bundle");
                        result.message = "crypto_new_key_required";
                        result.status = ResultStatus.ERROR;
                    }
                } else {
                    Log.d(TAG, "cry: PK of downloaded does not match my local, better request new bunlde");
                    result.message = "crypto_new_key_required";
                    result.status = ResultStatus.ERROR;
                }
            }
        }
    }

    /**
     * Caches the bundle only after the server accepted it, so the row carries the server id set by
     * parseCreateKeyBundleResponse.
     */
    private static ActionContext saveUploadedBundle(ActionContext result) {
        //SAVE locally
        if (result.status == ResultStatus.SUCCESS) {
            CryptoKeyBundle bundle = (CryptoKeyBundle) result.get("key_bundle");

            Log.d(TAG, "cry: keybundle successfully uploaded");

            saveBundleLocally(bundle);
        }

        return result;
    }

    /**
     * Reacts only to ERROR, which comes from a failed latest download or a rejected bundle. It
     * creates a fresh 256-bit key, wraps it for both the patient and the doctor key from the
     * context, and uploads and caches the new bundle. If a public key is missing or encryption
     * fails, the ERROR context is returned unchanged.
     */
    private ObservableSource<ActionContext> createAndUploadBundle(ActionContext result) {
        if (result.status == ResultStatus.ERROR) {
            //generate new bundle
            CryptoKeyBundle bundle = new CryptoKeyBundle();
            bundle.date = new Date();
            // Both key ids come from the context as set by prepare, so they match the public keys
            // used below.
            bundle.my_pk_id = (Long) result.get(UserType.PATIENT.getKeyIdTag());
            bundle.partner_pk_id = (Long) result.get(UserType.USER.getKeyIdTag());

            byte[] rawkey = CryptoUtils.randomBytes(32); //256 bit key

            PublicKey patientPK = (PublicKey) result.get(UserType.PATIENT.getPublicKeyTag());
            PublicKey doctorPK = (PublicKey) result.get(UserType.USER.getPublicKeyTag());

            // Both public keys were put into the context by prepare; without either one no bundle
            // is created.
            if (patientPK != null && doctorPK != null) {
                byte[] eDoctor = cryptor.encrypt(rawkey, doctorPK);
                byte[] ePatient = cryptor.encrypt(rawkey, patientPK);


                if (eDoctor != null && ePatient != null) {
                    bundle.encryptedKey = CryptoUtils.encodeToString(ePatient);
                    bundle.encryptedPartnerKey = CryptoUtils.encodeToString(eDoctor);

                    Log.d(TAG, "cry: new key created, upload");

                    //do upload for new bundle
                    result.put("key_bundle", bundle);

                    // The instance from ServiceLocator runs the upload; saveUploadedBundle then
                    // writes the bundle with its new server id to the local table.
                    return ServiceLocator.getInstance().get(CryptoService.class).createKeyBundle(result)
                        .map(CryptoService::saveUploadedBundle);

                } else Log.d(TAG, "cry: cannot encrypt bundle key");
            } else Log.d(TAG, "cry: cannot get public keys");
        }

        return Observable.just(result);
    }

    /**
     * Only SUCCESS with crypto_new_key_required triggers the server; a usable cached bundle, or an
     * earlier failure, passes through unchanged.
     */
    private ObservableSource<ActionContext> downloadLatestIfRequired(ActionContext result) {
        Log.d(TAG, "cry: checking bundle from db: " + result.message + " type: " + result.status);

        // Downloads the newest bundle addressed to the doctor, validates it, and creates a new
        // bundle when validation fails.
        if (result.status == ResultStatus.SUCCESS && result.message.equals("crypto_new_key_required")) {
            return ServiceLocator.getInstance().get(CryptoService.class).downloadLatestKeyBundle(UserType.USER, result)
                .doOnNext(CryptoService::validateDownloadedBundle)
                .flatMap(this::createAndUploadBundle);

        } else {
            return Observable.just(result);
        }
    }

    private static ActionContext attachAccountNonrevoked(ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Asks the v2 endpoint for the non-revoked keys whose owner is the account's userId with owner
     * type Patient.
     */
    private static ObservableSource<ActionContext> requestNonrevoked(ActionContext result) {
        Account acc = (Account) result.get("acc");

        Object query = new RequestHeaders()
            .addHeader("owner[id]", acc.userId)
            .addHeader("owner[type]", "Patient")
            .getHeaders();

        result.put("request", query);

        NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

        return ns.performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v2/crypto/public_keys/get_non_revoked", "new_access_token", result);
    }

    private static Long extractId(JsonBody j) {
        return j.get("id").asLong();
    }

    /**
     * Collects the id of every listed key under ids. A missing json or NULL list leaves ERROR and
     * no ids; an empty list stores an empty ids list but still leaves ERROR.
     */
    private static void parseNonrevokedKeys(ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            result.status = ResultStatus.ERROR;

            JsonBody json = (JsonBody) result.get("json");

            if (json != null && json.get("public_keys").type != JsonBody.Type.NULL) {
                List<JsonBody> keys = json.get("public_keys").list();

                List<Long> ids = ListUtils.map(keys, CryptoService::extractId);

                if (!ids.isEmpty()) {
                    result.status = ResultStatus.SUCCESS;
                }

                // Stored even when empty, so tagRevocationIds and revokeKeysOrSkip see an empty
                // list rather than none.
                result.put("ids", ids);
            }
        }
    }

    private static ActionContext attachAccountPartner(final ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Runs only after a successful prepare. It sends the patient as requester and the doctor as
     * partner; without a doctor the partner id is "0".
     */
    private static ObservableSource<ActionContext> requestPartnerReencryption(ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            Log.d(TAG, "cry: performing partnerNeedReencryption server request");

            Account acc = (Account) result.get("acc");

            String doctorID = (acc.doctor != null) ? acc.doctor.userID : "0";

            Object query = new RequestHeaders()
                .addHeader("requester_type", "Patient")
                .addHeader("requester_id", acc.userId)
                .addHeader("partner_type", "User")
                .addHeader("partner_id", doctorID)
                .getHeaders();

            result.put("request", query);

            NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

            return ns.performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/crypto/partner_need_reencryption", "new_access_token", result);
        } else {
            return Observable.just(result);
        }
    }

    /**
     * Builds a bundle for one server parcel and re-wraps its key for the partner. The requester's
     * wrapped key is unwrapped through getKey and encrypted with the partner public key. Returns
     * null when the bundle id, public key id or wrapped key is missing, or when unwrapping or
     * encryption fails.
     */
    private CryptoKeyBundle buildPartnerBundle(final Long partnerPKId, final PublicKey publicKey, final JsonBody parcel) {
        final Long bundleId = parcel.get("key_bundle_id").asLong();
        final Long requesterPkId = parcel.get("requester_wrapped_key").get("public_key_id").asLong();
        final String keyEnc = parcel.get("requester_wrapped_key").get("key_enc").asString();

        //we got bundle body, from it we need to get partnerPK and reencrypt to it
        if (bundleId != null && requesterPkId != null && keyEnc != null) {
            final CryptoKeyBundle bundle = new CryptoKeyBundle();
            bundle.encryptedKey = keyEnc;
            bundle.my_pk_id = requesterPkId;
            bundle.partner_pk_id = partnerPKId;
            bundle.id = bundleId;

            // Unwraps the symmetric key from the requester's wrapped key; a null result means this
            // parcel cannot be re-wrapped.
            final byte[] bundleKey = bundle.getKey();

            if (bundleKey != null) {
                final byte[] reencryptedKey = this.cryptor.encrypt(bundleKey, publicKey);

                if (reencryptedKey != null) {
                    bundle.encryptedPartnerKey = CryptoUtils.encodeToString(reencryptedKey);
                    return bundle;
                }
            }

            print("cry: cannot reencrypt partner key");
        }

        return null;
    }

    /**
     * Validates the response, imports and stores the partner public key and its id under the USER
     * tags, then re-wraps every listed bundle and keeps the ones that worked under bundles. Status
     * stays whatever prepare set unless a check fails.
     */
    private ActionContext parsePartnerKeyResponse(ActionContext result) {
        if (result.status != ResultStatus.ERROR) {
            JsonBody json = (JsonBody) result.get("json");
            Log.d(TAG, "cry: got partnerNeedReencryption json: " + json.toString());

            // A missing success field counts as false.
            if (!json.get("success").asBoolean(false)) {
                Log.d(TAG, "cry: not successfull");
                result.status = ResultStatus.ERROR;
                result.message = "not_successfull";
                return result;
            }

            // Both the id and the key string are needed; either one missing ends with
            // no_partner_public_key.
            Long keyId = json.get("partner_public_key").get("id").asLong();
            String stringKey = json.get("partner_public_key").get("key_pub").asString();

            if (keyId == null || stringKey == null) {
                result.status = ResultStatus.ERROR;
                result.message = "no_partner_public_key";
                return result;
            }

            UserType type = UserType.USER; //partner is usually doctor

            // The key is stored before any bundle is processed, so later steps and prepare runs
            // use the new partner key even if no bundle is re-wrapped.
            PublicKey key = this.cryptor.importPublicKey(stringKey);

            if (key != null) {
                //read converted & save
                this.storage.setPublicKey(type.getPublicKeyTag(), key);

                print("cry: public key successfully imported in partnerNeedReencryption");

                result.put("key", key);
                this.storage.setId(type.getKeyIdTag(), keyId);
                result.put("key_id", keyId);

            } else {
                result.status = ResultStatus.ERROR;
                result.message = "cannot_import_partner_public_key";
                return result;
            }

            // Requester and partner bundles are merged into one list and handled the same way.
            List<JsonBody> bodies = new ArrayList<>();
            List<JsonBody> requesterKeyBundle = json.get("requester_key_bundles").list();
            List<JsonBody> partnerKeyBundles = json.get("partner_key_bundles").list();

            bodies.addAll(requesterKeyBundle);
            bodies.addAll(partnerKeyBundles);

            print("cry: got total " + bodies.size() + " bundles");

            // An empty list is the only case that clears the flag set by partnerNeedReencryption.
            if (bodies.size() == 0) {
                PreferenceStore.getPreferences().edit().remove("partner_needs_reencryption").apply();
            }

            // Every parcel is re-wrapped with the partner key just imported; null results are
            // filtered out next.
            List<CryptoKeyBundle> keyBundles = ListUtils.map(bodies,
                j -> buildPartnerBundle(keyId, key, j));//safe because above we check for null key

            //clean up bundles
            keyBundles = ListUtils.filter(keyBundles, CryptoService::isNotNullBundle);

            print("cry: got total parsed " + keyBundles.size() + " bundles");

            result.put("bundles", keyBundles);
        }
        return result;
    }

    private static boolean isNotNullBundle(CryptoKeyBundle bundle) {
        return bundle != null;
    }

    private static ActionContext wrapBundleInContext(CryptoKeyBundle bundle) {
        ActionContext result = new ActionContext("", ResultStatus.SUCCESS);
        result.put("key_bundle", bundle);
        return result;
    }

    /**
     * Splits a SUCCESS context with a bundle list into one new SUCCESS context per bundle;
     * anything else passes through as the single original context.
     */
    private static ObservableSource<ActionContext> partnerBundlesToContext(final ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            List<CryptoKeyBundle> bundles = (List<CryptoKeyBundle>) result.get("bundles");

            if (bundles != null) {
                List<ActionContext> results = ListUtils.map(bundles, CryptoService::wrapBundleInContext);

                return Observable.fromIterable(results);
            }
        }

        return Observable.just(result);
    }

    /**
     * Posts only SUCCESS contexts; others emit nothing, so they add no entry to the collected
     * list.
     */
    private static ObservableSource<ActionContext> addWrappedKeyIfSuccess(ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            return ServiceLocator.getInstance().get(CryptoService.class).addWrappedKey(result);
        } else {
            return Observable.empty();
        }
    }

    /**
     * Always returns ok with SUCCESS; the size only reports how many wrapped keys were posted.
     */
    private static ActionContext logProcessedParcels(List<ActionContext> list) {
        print("cry: processed " + list.size() + " parcels");
        return new ActionContext("ok", ResultStatus.SUCCESS);
    }

    /**
     * Marking SUCCESS here is what lets loadLocalKeyPairForDecryption act, whatever status the
     * incoming context had.
     */
    private static ActionContext attachAccountDecryption(final ActionContext result, Account acc) {
        result.put("acc", acc);
        result.status = ResultStatus.SUCCESS;
        print("cry: starting for decryption " + Thread.currentThread());

        return result;
    }

    /**
     * Copies the stored public key, private key and key id into the context; all three must exist,
     * otherwise ERROR with no_my_keys. Nothing is downloaded or generated.
     */
    private ObservableSource<ActionContext> loadLocalKeyPairForDecryption(final ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            Long pid = this.storage.getId(UserType.PATIENT.getKeyIdTag());
            PublicKey publicKey = this.storage.getPublicKey(UserType.PATIENT.getPublicKeyTag());
            PrivateKey privateKey = this.storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());

            if (publicKey != null && privateKey != null && pid != null) {
                print("cry: got local keypair for decryption, using it");

                result.put(UserType.PATIENT.getPublicKeyTag(), publicKey);
                result.put(UserType.PATIENT.getPrivateKeyTag(), privateKey);
                result.put(UserType.PATIENT.getKeyIdTag(), pid);
            } else {
                result.status = ResultStatus.ERROR;
                result.message = "no_my_keys";
            }
        }

        return Observable.just(result);
    }

    private static ActionContext attachAccountReencrypt(final ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Returns a new context for one bundle: SUCCESS only when the bundle key unwraps, the doctor
     * public key is in the context and encryption works. The bundle's partner fields are changed
     * only on success, and nothing here writes the bundle back to the table.
     */
    private ActionContext reencryptBundle(final Long partnerPkId, final ActionContext result, final CryptoKeyBundle bundle) {
        ActionContext action = new ActionContext("", ResultStatus.ERROR);

        Log.d(TAG, "cry: got local bundle " + bundle.id + " try to reencrypt with doctor key id " + partnerPkId);

        final byte[] key = bundle.getKey();

        if (key != null) {
            Log.d(TAG, "cry: got symmetric key: " + key.length + " bytes");

            //re-encrypt
            final PublicKey publicKey = (PublicKey) result.get(UserType.USER.getPublicKeyTag());

            // The doctor key comes from prepare, which puts it into the context through
            // checkDoctorKeyLocally.
            if (publicKey != null) { //it was checked before in prepare
                Log.d(TAG, "cry: got doctor public key");

                final byte[] reencryptedKey = this.cryptor.encrypt(key, publicKey);

                if (reencryptedKey != null) {
                    Log.d(TAG, "cry: encrypted successfully: " + reencryptedKey.length + " bytes");

                    // The new partner key id from the context replaces the one stored in the
                    // bundle, so addWrappedKey sends the current doctor key id.
                    bundle.partner_pk_id = partnerPkId;
                    bundle.encryptedPartnerKey = CryptoUtils.encodeToString(reencryptedKey);
                    action.status = ResultStatus.SUCCESS;
                }
            }
        }

        // The bundle is attached on failure too, but reencryptAllLocal filters failed contexts out
        // before any post.
        action.put("key_bundle", bundle);

        return action;
    }

    /**
     * Loads every cached bundle of user type Patient wrapped for the own key id and re-wraps each
     * one; a failed context passes through as one item and is then filtered out.
     */
    private ObservableSource<ActionContext> reencryptLocalBundles(final ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            final Long myPkId = (Long) result.get(UserType.PATIENT.getKeyIdTag());
            final Long partnerPkId = (Long) result.get(UserType.USER.getKeyIdTag());

            // Only bundles wrapped for the current own key can be unwrapped here, so the query
            // filters on that id.
            final List<CryptoKeyBundle> localBundles = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().queryBuilder()
                .where(CryptoKeyBundleDao.Properties.UserType.eq(UserType.PATIENT.getValue()),
                    CryptoKeyBundleDao.Properties.My_pk_id.eq(myPkId)) //bundle ENCRYPTED to my key
                .list();

            return Observable.fromIterable(localBundles)
                .map((CryptoKeyBundle bundle) -> reencryptBundle(partnerPkId, result, bundle));

        } else return Observable.just(result);
    }

    private static boolean isSuccess(final ActionContext result) {
        return result.status == ResultStatus.SUCCESS;
    }

    /**
     * Posts the re-wrapped key of one bundle through the registered instance.
     */
    private static ObservableSource<ActionContext> addWrappedKeyForReencrypt(final ActionContext result) {
        return ServiceLocator.getInstance().get(CryptoService.class).addWrappedKey(result);
    }

    private static ActionContext attachAccountRevoke(ActionContext result, Account account) {
        result.put("acc", account);
        return result;
    }

    /**
     * Sends the key id as the single id query entry; the context must hold keyId, as
     * revokePublicKey ensures.
     */
    private static ObservableSource<ActionContext> requestRevoke(final ActionContext result) {
        Account acc = (Account) result.get("acc");

        Long keyId = (Long) result.get("keyId");

        Object request = new RequestHeaders()
            .addHeader("id", keyId.toString())
            .getHeaders();

        result.put("request", request);

        NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

        return ns.performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/public_keys/set_revoked", "new_access_token", result);
    }

    /**
     * Expects the networking call to leave an integer code in the context. Only codes 200 to 299
     * change the status; any other code keeps the status the call produced.
     */
    private static void checkRevokeResponse(final ActionContext result) {
        int code = (Integer) result.get("code");

        if (code >= 200 && code < 300) {
            result.status = ResultStatus.SUCCESS;
        }
    }

    private static ActionContext attachAccountUpload(final ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Acts only on SUCCESS. A success reply stores the new patient key id and marks the pair
     * exported; a failure takes the first technical error, where the existing-key error counts as
     * success and also marks the pair exported.
     */
    private ActionContext parseUploadResponse(ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            JsonBody json = (JsonBody) result.get("json");

            // A missing success field counts as false and falls into the error branch.
            boolean success = json.get("success").asBoolean(false);

            Log.d(TAG, "key pair uploaded. success? " + success);

            if (success) {
                Long id = json.get("public_key").get("id").asLong();

                if (id != null) {
                    this.storage.setId(UserType.PATIENT.getKeyIdTag(), id);

                    PreferenceStore.getPreferences().edit().putBoolean(isKeypairExportedTag, true).apply();
                }
            } else {
                Log.d(TAG, "upload  private key failed");

                // Only the first technical error is read; without one the message is
                // error_unknown_server_error.
                String error = json.get("technical_errors").at(0).asString();

                if (error != null) {
                    // The server already holds a non-revoked key, so the local pair is treated as
                    // exported and no further upload is tried; the key id is not stored in this
                    // case.
                    if (error.equals("Owner already has a non-revoked key!")) {
                        result.message = error;
                        result.status = ResultStatus.SUCCESS; //it is ok if we already has uploaded key
                        PreferenceStore.getPreferences().edit().putBoolean(isKeypairExportedTag, true).apply();
                    } else {
                        result.status = ResultStatus.ERROR;
                        result.message = error;
                    }
                } else {
                    result.status = ResultStatus.ERROR;
                    result.message = "error_unknown_server_error";
                }
            }
        }

        return result;
    }

    /**
     * Builds the upload from the stored pair: the public key as PEM text and the private key
     * encrypted with the context's secret_key. Missing keys or a failed encryption return ERROR
     * without a request.
     */
    private ObservableSource<ActionContext> requestUploadKeyPair(final ActionContext result) {
        Log.d(TAG, "cry: performing uploadKeyPair server request");

        Account acc = (Account) result.get("acc");

        PublicKey publicKey = this.storage.getPublicKey(UserType.PATIENT.getPublicKeyTag());
        PrivateKey privateKey = this.storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());

        if (publicKey != null && privateKey != null) {
            byte[] pukBody = this.cryptor.encodePublicKey(publicKey);

            String pukBodyString = CryptoUtils.encodeBase64(pukBody);
            // PEM framing: header line, Base64 body, footer line, joined with newlines.
            String fullPuk = "-----BEGIN PUBLIC KEY-----\n" + pukBodyString + "\n-----END PUBLIC KEY-----";

            byte[] prkBody = this.cryptor.encodePrivateKey(privateKey);

            // secret_key must come from combineWithSymmetricKey; a null encryption result ends
            // with error_cannot_encrypt_symmetric.
            CryptoUtils.EncryptResult encryptResult = CryptoUtils.encrypt(prkBody, (byte[]) result.get("secret_key"));

            if (encryptResult != null) {
                String ciphertext = encryptResult.getCiphertext();

                JsonBody keyPair = JsonBuilder.object()
                    .put("public_key", fullPuk)
                    .put("private_key",
                        JsonBuilder.object()
                            .put("ciphertext", ciphertext)
                            .put("salt", "---")
                            .build()
                    ).build();

                JsonBody request = JsonBuilder.object()
                    .put("keypair", keyPair)
                    .build();

                result.put("request", request);

                NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

                // The response is parsed here, so callers receive a context that already holds the
                // upload outcome.
                return ns.performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/crypto/private_keys", "new_access_token", result)
                    .map(this::parseUploadResponse);

            } else {
                result.status = ResultStatus.ERROR;
                result.message = "error_cannot_encrypt_symmetric";
            }
        } else {
            result.status = ResultStatus.ERROR;
            result.message = "error_cannot_get_local_keypair";
        }

        return Observable.just(result);
    }

    /**
     * Zip combiner used by prepare; it also logs the thread to show whether the single-thread
     * scheduler is in effect.
     */
    private static ActionContext logThreadAndAttachAccount(final ActionContext result, Account acc) {
        Log.i(TAG, "using thread: " + Thread.currentThread());
        result.put("acc", acc);
        return result;
    }

    private static ActionContext attachAccountAddWrappedKey(final ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Sends the bundle id and only the partner's wrapped key; the patient's own wrapped key is not
     * part of this request.
     */
    private static ObservableSource<ActionContext> requestAddWrappedKey(ActionContext result) {
        Log.d(TAG, "cry: performing addWrappedKey server request");

        Account acc = (Account) result.get("acc");
        CryptoKeyBundle bundle = (CryptoKeyBundle) result.get("key_bundle");

        JsonBody request = JsonBuilder.object()
            .put("id", bundle.id)
            .put("wrapped_key",
                JsonBuilder.object()
                    .put("public_key_id", bundle.partner_pk_id)
                    .put("key_enc", bundle.encryptedPartnerKey)
                    .build()
            )
            .build();

        result.put("request", request);

        NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

        return ns.performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/crypto/add_wrapped_key", "new_access_token", result);
    }

    private static void logAddWrappedResult(ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            Log.d(TAG, "cry: addWrappedKey ok");
        }
    }

    private static ActionContext attachAccountDownloadBundle(ActionContext result, Account acc) {
        result.put("acc", acc);
        return result;
    }

    /**
     * Builds the URL from the bundle_id entry put into the context by downloadKeyBundle.
     */
    private static ObservableSource<ActionContext> requestKeyBundleDownload(ActionContext result) {
        Account acc = (Account) result.get("acc");

        long bundleID = (Long) result.get("bundle_id");

        Log.d(TAG, "cry: performing downloadKeyBundle server request");

        NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

        return ns.performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/key_bundles/" + bundleID, "new_access_token", result);
    }

    /**
     * On SUCCESS, reads the doctor key and id back from storage, where parsePublicKeyResponse
     * saved them, and copies them into the context; a missing key turns the result into ERROR with
     * error_cannot_import_doc_pk.
     */
    private ActionContext checkDoctorDownload(final boolean logIt, final ActionContext result) {
        ResultStatus status = result.status;

        if (status == ResultStatus.SUCCESS) {
            Log.d(TAG, "cry: download success, check it");

            if (logIt) {
                log("download_doctor_pk", "ok");
                log("import_doctor_pk", "");
            }

            // The id may be null here; only the key decides success, and checkKeyIds later
            // requires the id.
            final Long doctorId = this.storage.getId(UserType.USER.getKeyIdTag());
            final PublicKey doctorKey = this.storage.getPublicKey(UserType.USER.getPublicKeyTag());

            if (doctorKey != null) {
                Log.d(TAG, "cry: just downloaded doctor PK successfully saved locally");
                result.put(UserType.USER.getPublicKeyTag(), doctorKey);
                result.put(UserType.USER.getKeyIdTag(), doctorId);

                if (logIt) {
                    log("import_doctor_pk", "ok");
                }

            } else {
                result.status = ResultStatus.ERROR;

                if (logIt) {
                    log("import_doctor_pk", "fail");
                }

                result.message = "error_cannot_import_doc_pk";
            }
        } else if (status == ResultStatus.ERROR && logIt) {
            log("download_doctor_pk", "fail");
        }

        return result;
    }

    /**
     * Ensures a doctor public key matching the account's doctor key id. With no id on the account
     * the context becomes ERROR with doctor_has_no_pkid; a missing, mismatched or flagged local
     * key is downloaded; otherwise the stored key is used and the context becomes SUCCESS.
     */
    private ObservableSource<ActionContext> checkDoctorKeyLocally(final boolean logIt, final ActionContext result) {
        if (logIt) {
            log("check_doctor_pk", "");
        }

        final Long doctorId = this.storage.getId(UserType.USER.getKeyIdTag());
        final Account acc = (Account) result.get("acc");
        // The expected id comes from the account, not from storage, so a doctor key change on the
        // account side forces a new download.
        final Long doctorPKId = (acc.doctor != null && acc.doctor.publicKeyId != null) ? acc.doctor.publicKeyId : null;
        final PublicKey doctorKey = this.storage.getPublicKey(UserType.USER.getPublicKeyTag());

        if (doctorPKId == null) {
            Log.d(TAG, "cry: doctor has no pk id");
            result.status = ResultStatus.ERROR;

            if (logIt) {
                log("check_doctor_pk", "doctor_has_no_pkid");
            }

            result.message = "doctor_has_no_pkid";
            return Observable.just(result);
        }

        // Example: the account names doctor key id 42 but storage holds id 41, so the key is
        // downloaded; with 42 stored and a stored key, the local copy is used unless the incoming
        // message is crypto_new_key_required.
        if (doctorKey == null || doctorId == null || !doctorId.equals(doctorPKId) || result.message.equals("crypto_new_key_required")) {
            Log.d(TAG, "cry: need to download doctor PK");

            if (logIt) {
                log("check_doctor_pk", "doctor_has_no_pk");
                log("download_doctor_pk", "");
            }

            return downloadPublicKey(UserType.USER, result)
                .map((ActionContext res) -> checkDoctorDownload(logIt, res));
        } else {
            Log.d(TAG, "cry: got doctor PK locally, using this");

            // Setting SUCCESS here is what lets checkMyKeyLocally run next, since it acts only on
            // SUCCESS.
            result.status = ResultStatus.SUCCESS;
            result.put(UserType.USER.getPublicKeyTag(), doctorKey);
            result.put(UserType.USER.getKeyIdTag(), doctorId);

            if (logIt) {
                log("check_doctor_pk", "ok");
                log("doctor_pk_loaded_locally", "ok");
            }

            return Observable.just(result);
        }
    }

    /**
     * Checks the key-pair download by reading the pair back from storage and normalises failures:
     * an import failure becomes error_download_keypair so a new pair can be generated; other
     * errors keep their message and no pair is generated.
     */
    private ActionContext checkMyKeyDownload(boolean logIt, ActionContext result) {
        Log.d(TAG, "cry: download complete: " + result.status + " " + result.message);

        ResultStatus status = result.status;

        // The pair is read from storage rather than from the context, so it reflects what
        // importKeyPair actually saved.
        if (status == ResultStatus.SUCCESS) {
            if (logIt) {
                log("download_my_pk", "ok");
                log("import_my_pk", "");
            }

            Log.d(TAG, "cry: download my keypair successfull, check");

            final PublicKey myPublicKey = this.storage.getPublicKey(UserType.PATIENT.getPublicKeyTag());
            final PrivateKey myPrivateKey = this.storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());

            if (myPublicKey != null && myPrivateKey != null) {
                Log.d(TAG, "cry: checked ok");
                result.put(UserType.PATIENT.getPublicKeyTag(), myPublicKey);
                result.put(UserType.PATIENT.getPrivateKeyTag(), myPrivateKey);
                final Long patientkeyId = this.storage.getId(UserType.PATIENT.getKeyIdTag());
                result.put(UserType.PATIENT.getKeyIdTag(), patientkeyId);

                if (logIt) {
                    log("import_my_pk", "ok");
                }
            } else { //import keypair failed
                result.status = ResultStatus.ERROR;

                if (logIt) {
                    log("import_my_pk", "fail");
                }

                result.message = "error_import_keypair";
            }
        }

        if (result.status == ResultStatus.ERROR) { //could not download or cannot check

            // Renaming the message here is what makes generateKeyPairIfNeeded treat a broken
            // server pair like a missing one.
            if (result.message.equals("error_import_keypair")) { //import keypair failed
                Log.d(TAG, "cry: error import keypair");
                result.message = "error_download_keypair";
            } else if (logIt) {
                log("download_my_pk", "fail");
            }
        }

        //checking for revoke
        if (keyPairExists) { //we have new keypair
            //overwrite result
            result.status = ResultStatus.SUCCESS;
            // While keyPairExists is set by an earlier generation in this process, the download
            // result is overridden to SUCCESS with revoke_cancelled, so generateKeyPairIfNeeded
            // does not create another pair.
            result.message = "revoke_cancelled";
            Log.d(TAG, "cry: revoke keypair cancelled");
        }

        return result;
    }

    /**
     * Runs only for ERROR with error_download_keypair. Uses the spare pair from storage when both
     * halves exist, else generates one; stores it under the patient tags, sets keyPairExists,
     * marks the pair not exported and returns SUCCESS, so the next step uploads it. No key id
     * exists until the upload returns one.
     */
    private ObservableSource<ActionContext> generateKeyPairIfNeeded(boolean logIt, ActionContext result) {
        ResultStatus status = result.status;
        if (status == ResultStatus.ERROR && result.message.equals("error_download_keypair")) {
            if (logIt) {
                log("generating_my_pk", "");
            }

            Log.d(TAG, "cry: need to generate new keypair " + Thread.currentThread());

            // The spare tags match the prefix given to prepareSpareKeyPair in the constructor.
            PublicKey newPublicKey = this.storage.getPublicKey("spare_puk");
            PrivateKey newPrivateKey = this.storage.getPrivateKey("spare_prk");

            if (newPublicKey != null && newPrivateKey != null) {
                Log.d(TAG, "cry: keypair used from spare " + Thread.currentThread());
            } else {
                KeyPair pair = this.cryptor.generateKeyPair();
                newPublicKey = pair.getPublic();
                newPrivateKey = pair.getPrivate();
                Log.d(TAG, "cry: keypair is just generated " + Thread.currentThread());
            }

            // When neither source yields both halves, status stays ERROR and the message becomes
            // cannot_generate_keypair.
            if (newPublicKey != null && newPrivateKey != null) {
                this.storage.setPublicKey(UserType.PATIENT.getPublicKeyTag(), newPublicKey);
                this.storage.setPrivateKey(UserType.PATIENT.getPrivateKeyTag(), newPrivateKey);

                keyPairExists = true;

                // Clearing the exported flag makes verifySymmetricBeforeUpload upload the new pair
                // in the same prepare run.
                PreferenceStore.getPreferences().edit().putBoolean(isKeypairExportedTag, false).apply();

                result.status = ResultStatus.SUCCESS;
                result.message = "";
                result.put(UserType.PATIENT.getPublicKeyTag(), newPublicKey);
                result.put(UserType.PATIENT.getPrivateKeyTag(), newPrivateKey);

                if (logIt) log("generating_my_pk", "ok");
            } else {
                if (logIt) log("generating_my_pk", "fail");

                result.message = "cannot_generate_keypair";
            }
        }

        return Observable.just(result);
    }

    /**
     * Acts only on SUCCESS from the doctor check. All three of public key, private key and key id
     * must be stored to use the local pair; otherwise the pair is downloaded and, if the server
     * has none or it cannot be imported, a new one is generated.
     */
    private ObservableSource<ActionContext> checkMyKeyLocally(boolean logIt, ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            if (logIt) log("check_my_pk", "");

            final Long patientId = this.storage.getId(UserType.PATIENT.getKeyIdTag());
            final PublicKey patientPublicKey = this.storage.getPublicKey(UserType.PATIENT.getPublicKeyTag());
            final PrivateKey patientPrivateKey = this.storage.getPrivateKey(UserType.PATIENT.getPrivateKeyTag());

            if (patientPublicKey == null || patientPrivateKey == null || patientId == null) {
                if (logIt) {
                    log("check_my_pk", "cannot_get_locally");
                    log("download_my_pk", "");
                }

                // The registered instance performs the download, which also fetches the symmetric
                // key needed to decrypt the private key.
                return ServiceLocator.getInstance().get(CryptoService.class).downloadKeyPair(result)
                    .map((ActionContext result1) -> checkMyKeyDownload(logIt, result1))
                    .flatMap((ActionContext result1) -> generateKeyPairIfNeeded(logIt, result1));

            } else {
                Log.d(TAG, "cry: got local keypair, using it");
                result.put(UserType.PATIENT.getPublicKeyTag(), patientPublicKey);
                result.put(UserType.PATIENT.getPrivateKeyTag(), patientPrivateKey);
                result.put(UserType.PATIENT.getKeyIdTag(), patientId);

                if (logIt) {
                    log("check_my_pk", "ok");
                    log("my_pk_loaded_locally", "ok");
                }
            }
        }

        return Observable.just(result);
    }

    /**
     * Lowering exporting here, after the upload emits, lets the next prepare try again if this
     * upload failed.
     */
    private void logUploadResult(boolean logIt, ActionContext result) {
        if (logIt) {
            if (result.status == ResultStatus.SUCCESS) {
                log("uploading_my_pk", "ok");
            } else log("uploading_my_pk", "fail");
        }

        Log.d(TAG, "marking as NOT exporting");
        exporting = false;
    }

    /**
     * Guards the actual upload. A running upload or the exported preference skips it; a failed
     * symmetric key step skips it too; otherwise exporting is raised and the pair is uploaded.
     */
    private ObservableSource<ActionContext> uploadIfNeeded(ActionContext result, final boolean logIt, final ActionContext result1) {
        // Checked first so two prepare runs that both reached this point do not upload the same
        // pair twice.
        if (exporting) {
            Log.d(TAG, "cry: skip PARALLEL exporting");
            return Observable.just(result);
        }

        // Read again because another run may have finished exporting since
        // verifySymmetricBeforeUpload checked the flag.
        if (PreferenceStore.getPreferences().getBoolean(isKeypairExportedTag, false)) {
            Log.d(TAG, "cry: skip PARALLEL exporting: Already exported!");
            return Observable.just(result);
        }

        // result1 carries the symmetric key status from combineWithSymmetricKey; only SUCCESS
        // provides the secret_key the upload needs.
        if (result1.status == ResultStatus.SUCCESS) {
            if (logIt) log("uploading_my_pk", "");

            Log.d(TAG, "marking as exporting");
            exporting = true;

            return ServiceLocator.getInstance().get(CryptoService.class).uploadKeyPair(result1)
                .doOnNext((ActionContext result2) -> logUploadResult(logIt, result2));

        } else {
            if (logIt) log("uploading_my_pk", "fail");
            return Observable.just(result);
        }
    }

    /**
     * Uploads only when the context is SUCCESS and the pair is not yet marked exported; the
     * symmetric key is fetched first because the private key is uploaded encrypted with it.
     */
    private ObservableSource<ActionContext> verifySymmetricBeforeUpload(final boolean logIt, final ActionContext result) {
        final boolean doesKeypairExportedLocal = PreferenceStore.getPreferences().getBoolean(isKeypairExportedTag, false);

        if (result.status == ResultStatus.SUCCESS && !doesKeypairExportedLocal) {
            Log.d(TAG, "cry: keypair must be uploaded to the server or it's in uploading now");
            if (logIt) log("uploading_my_pk", "");

            // The upload result replaces the context passed downstream, so testKeys and
            // checkKeyIds see the upload's status.
            return combineWithSymmetricKey(result)
                .flatMap((ActionContext result1) -> uploadIfNeeded(result, logIt, result1));

        } else {
            return Observable.just(result);
        }
    }

    /**
     * Diagnostic only, run when logIt is set and the context is SUCCESS: encrypts a fixed probe
     * with the own public key and decrypts it with the private key, then encrypts with the doctor
     * key. It writes step-log entries but never changes the status.
     */
    private void testKeys(final boolean logIt, final ActionContext result) {
        if (result.status == ResultStatus.SUCCESS && logIt) {
            //result contains 1) doctor PK 2) my PK and key 3) key ids
            log("check_my_keys_work", "");
            log("check_my_keys_encrypt", "");

            PublicKey myPublicKey = (PublicKey) result.get(UserType.PATIENT.getPublicKeyTag());
            PrivateKey myPrivateKey = (PrivateKey) result.get(UserType.PATIENT.getPrivateKeyTag());

            if (myPublicKey != null && myPrivateKey != null) {
                // A successful encrypt-then-decrypt shows the two stored halves belong together.
                byte[] encrypted = cryptor.encrypt("lalal12!".getBytes(StandardCharsets.UTF_8), myPublicKey);

                if (encrypted != null) {
                    log("check_my_keys_encrypt", "ok");
                    log("check_my_keys_decrypt", "");

                    Log.d(TAG, "cry: encrypt ok");

                    byte[] decrypted = cryptor.decrypt(encrypted, myPrivateKey);

                    if (decrypted != null) { //encrypt, decrypt ok
                        log("check_my_keys_work", "ok");
                        log("check_my_keys_decrypt", "ok");
                        Log.d(TAG, "cry: decrypt test successful");
                    } else {
                        Log.d(TAG, "cry: WARN cannot decrypt");
                        log("check_my_keys_work", "fail");
                        log("check_my_keys_decrypt", "fail");
                    }
                } else {
                    Log.d(TAG, "cry: WARN cannot encrypt");
                    log("check_my_keys_encrypt", "fail");
                }
            }

            // The doctor key is only tested for encryption, since no doctor private key exists on
            // this side.
            log("check_doctor_keys_work", "");

            PublicKey doctorPublicKey = (PublicKey) result.get(UserType.USER.getPublicKeyTag());

            if (doctorPublicKey != null) {
                byte[] doctorKey = cryptor.encrypt("lalal12!".getBytes(StandardCharsets.UTF_8), doctorPublicKey);

                if (doctorKey != null) {
                    Log.d(TAG, "cry: doctor PK works: " + doctorKey.length + " bytes");
                    log("check_doctor_keys_work", "ok");
                }
            } else log("check_doctor_keys_work", "fail");
        }
    }

    /**
     * Final gate of prepare: both key ids must be in storage, otherwise ERROR with
     * error_crypto_key_ids_missing. Reading storage rather than the context also picks up an id
     * stored by the upload in the same run.
     */
    private ActionContext checkKeyIds(final boolean logIt, final ActionContext result) {
        if (result.status == ResultStatus.SUCCESS) {
            if (logIt) log("check_key_ids", "");

            // Both ids are copied into the context because later steps, such as bundle creation
            // and revoking, read them from there.
            Long doctorId = this.storage.getId(UserType.USER.getKeyIdTag());
            Long myId = this.storage.getId(UserType.PATIENT.getKeyIdTag());

            if (doctorId == null || myId == null) {
                result.status = ResultStatus.ERROR;
                result.message = "error_crypto_key_ids_missing";
                if (logIt) log("check_key_ids", "fail");
            } else {
                Log.d(TAG, "cry: got doctor key id and patient key id");
                result.put(UserType.USER.getKeyIdTag(), doctorId);
                result.put(UserType.PATIENT.getKeyIdTag(), myId);

                if (logIt) log("check_key_ids", "ok");
            }
        }

        return result;
    }

    /**
     * Builds the key state most operations need. Order matters: the doctor key check sets SUCCESS,
     * which the own key check requires; the own key check may generate a pair, which the upload
     * step then sends; only after upload does the own key id exist for checkKeyIds. Example on a
     * new install: the doctor key is downloaded, the server has no pair, one is generated and
     * uploaded, the returned id is stored, and the result is SUCCESS.
     */
    public Observable<ActionContext> prepare(final ActionContext result, final boolean logIt) {
        // A null input becomes a WAIT context.
        final ActionContext safeResult = result == null ? new ActionContext("autocreated", ResultStatus.WAIT) : result;

        // The account lookup is subscribed on the single-thread scheduler, so the first steps of
        // every prepare start on that one thread.
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
            .subscribeOn(this.singleThreadPrepareScheduler)

            .map((Account acc) -> logThreadAndAttachAccount(safeResult, acc))

            .flatMap((ActionContext result1) -> checkDoctorKeyLocally(logIt, result1))

            .flatMap((ActionContext result1) -> checkMyKeyLocally(logIt, result1))

            .flatMap((ActionContext result1) -> verifySymmetricBeforeUpload(logIt, result1))

            .doOnNext((ActionContext result1) -> testKeys(logIt, result1))

            .map((ActionContext result1) -> checkKeyIds(logIt, result1));
    }


    /**
     * Replaces any cached row with the same id. Exceptions are logged and swallowed, so callers
     * continue even when nothing was saved.
     */
    private static void saveBundleLocally(CryptoKeyBundle bundle) {
        try {
            final org.greenrobot.greendao.AbstractDao<CryptoKeyBundle, Long> cryptoKeyBundleDao = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao();

            // Deleting by id first, without detaching entities, clears any existing row before
            // insertOrReplace writes the new one.
            cryptoKeyBundleDao.queryBuilder().where(CryptoKeyBundleDao.Properties.Id.eq(bundle.id)).buildDelete().executeDeleteWithoutDetachingEntities();
            cryptoKeyBundleDao.insertOrReplace(bundle);

            Log.d(TAG, "cry: bundle saved locally");

        } catch (Exception e) {
            Log.d(TAG, "cry: db: error by updating local bundle " + e.getMessage());
        }
    }


    /**
     * Names the two key owners; USER is the doctor side and PATIENT the own side, and the value is
     * the owner type string sent to the server and stored in bundles.
     */
    public enum UserType {
        USER("User"),
        PATIENT("Patient");

        private final String value;

        UserType(String value) {
            this.value = value;
        }

        /**
         * Same as getValue, callable without an instance reference from within the package.
         */
        static String typeValue(UserType type) {
            return type.value;
        }

        /**
         * These tags serve both as storage keys and as context keys, so a value stored under a tag
         * and one placed in the context under it refer to the same key.
         */
        public String getKeyIdTag() {
            return this == USER ? "crypto_doctor_public_key_id" : "crypto_patient_public_key_id";
        }

        public String getPublicKeyTag() {
            return this == USER ? "crypto_doctor_public_key" : "crypto_patient_public_key";
        }

        public String getPrivateKeyTag() {
            return this == USER ? "crypto_doctor_private_key" : "crypto_patient_private_key";
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum LogLevel {
        INFO, SUCCESS, ERROR
    }

    /**
     * Records the step in the ordered log and publishes a copy, so a subscriber that keeps a
     * snapshot is not affected by later steps.
     */
    private void log(String key, String value) {
        this.log.put(key, value);
        Log.d(TAG, "log: " + key + " :: " + value);
        final LinkedHashMap<String, String> copy = new LinkedHashMap<>(this.log);
        this.logObservable.onNext(copy);
    }

    private static void print(String message) {
    }
}
