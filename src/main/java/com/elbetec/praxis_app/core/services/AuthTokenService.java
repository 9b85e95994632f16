/*
 * Keeps the app's OAuth access and refresh token pair. It restores the pair lazily from encrypted
 * shared preferences, replaces it from token-endpoint JSON, and refreshes it against
 * "patient_api/v1/oauth/token". The refresh entry points coordinate callers differently.
 * getRefreshedAccessToken uses a static ConditionVariable with an AtomicBoolean, refreshToken uses
 * tryLock on its own lock, and refreshTokenSync and refreshTokenSyncOld share refreshLock.
 * updateAuthToken and refreshTokenSync change the in-memory token only after parseAuthToken yields
 * an access token and persistAuthToken stores the JSON. Failures reach the UI as AppMessageEvent
 * posts, and a blocking refresh that throws while the app is in the background kills the process.
 */
package com.elbetec.praxis_app.core.services;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.os.ConditionVariable;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.utils.FirebaseService;

import network.HttpResponse;
import network.RequestHeaders;

import json.JsonBody;

import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AuthTokenService {

    public static final String CANT_PERSIST_TOKEN = "cannot_persist_token";
    /**
     * Preference key for the raw token JSON. persistAuthToken writes it, restoreAuthToken reads it
     * and clean removes it.
     */
    public static final String SHARED_PREFERENCES_KEY = "pa_atas";
    private final static String TAG = "AuthTokenService";
    /**
     * Static, so every instance shares it. It starts open, so waiters in getRefreshedAccessToken
     * pass straight through until the refreshing thread closes it.
     */
    private static final ConditionVariable LOCK = new ConditionVariable(true);
    /**
     * Static election flag: only the caller whose compareAndSet(false, true) succeeds runs the
     * refresh in getRefreshedAccessToken; the rest wait on LOCK.
     */
    private static final AtomicBoolean mIsRefreshing = new AtomicBoolean(false);

    /**
     * Monitor for writes to authToken, and for the second check of the double-checked restore in
     * getAuthToken.
     */
    private final Object authTokenLock = new Object();
    /**
     * Volatile so that the unlocked first null check in getAuthToken, and the plain reads
     * elsewhere, see the latest assignment made under authTokenLock.
     */
    private volatile AuthToken authToken;
    /**
     * Used only by refreshToken to pick the one caller that starts an asynchronous refresh.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Result handed from the refreshing thread to threads waiting on LOCK. It holds the new access
     * token, the sentinel "400_invalid_grant", or the previous access token after a failure.
     */
    private String accessTokenBeingRefreshed = "";
    /**
     * Time in milliseconds when getRefreshedAccessToken last attempted a network refresh; 0 means
     * it has not attempted one yet.
     */
    private long lastRefresh = 0;
    private AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Collects the subscriptions that refreshToken creates.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Serializes refreshTokenSync and refreshTokenSyncOld. refreshDone and isRefreshing below are
     * used only by refreshTokenSyncOld.
     */
    private final ReentrantLock refreshLock = new ReentrantLock();
    private final Condition refreshDone = refreshLock.newCondition();
    private boolean isRefreshing = false;

    /**
     * Builds a token from token-endpoint JSON and returns null when access_token is missing or
     * empty, which callers treat as "no usable token". It falls back to "" for the refresh token,
     * "Bearer" for the type and 0 for created_at.
     */
    private AuthToken parseAuthToken(String jsonString) {
        AuthToken token = new AuthToken();
        JsonBody jsonBody = JsonBody.parse(jsonString);
        String accessToken = jsonBody.get("access_token").asString();

        if (accessToken == null || accessToken.isEmpty()) return null;

        token.accessToken = accessToken;
        token.refreshToken = jsonBody.get("refresh_token").asString("");
        if (token.refreshToken == null || token.refreshToken.isEmpty()) {
            // A missing refresh token does not reject the token; it is only logged. Later refresh
            // paths then find it empty and post "refreshToken_null_or_empty".
            ServiceLocator.getInstance().get(FirebaseService.class).logEvent("parseAuthToken", "refreshToken", "null or empty");
        }
        token.tokenType = jsonBody.get("token_type").asString("Bearer");
        token.expireIn = jsonBody.get("expires_in").asInt();
        token.createdAt = jsonBody.get("created_at").asLongOrDefault(0);
        Log.d(TAG, "parseAuthToken: expiredIn: " + token.expireIn + "; createdAt: " + token.createdAt);
        return token;
    }

    /**
     * Stores the raw JSON rather than the parsed fields, so restoreAuthToken rebuilds the token
     * through the same parseAuthToken. Returns false on failure, and updateAuthToken and
     * refreshTokenSync then leave the in-memory token unchanged.
     */
    private boolean persistAuthToken(String jsonString, AuthToken token) {
        EncryptedSharedPrefService encryptedSharedPrefService = ServiceLocator.getInstance().get(EncryptedSharedPrefService.class);
        boolean success = encryptedSharedPrefService.saveSecureString(SHARED_PREFERENCES_KEY, jsonString);
        if (!success) {
            String sendToCrashlytics = DateHelper.format(new Date(), "yyyyMMddHHmmss") + ";persistAuthToken failed in AuthTokenService";

            // A storage failure is reported to LogService with a timestamp prefix in
            // yyyyMMddHHmmss form, and the caller learns of it only through the return value.
            ServiceLocator.getInstance().get(LogService.class).send(new ActionContext(sendToCrashlytics));
        }
        return success;
    }

    /**
     * Posts an "account" event of kind "401_error" with the given description. The
     * refreshTokenSync methods use it for their non-network failures.
     */
    private void postError(String errorMessage) {
        AppMessageEvent event = new AppMessageEvent("401_error");
        event.type = "account";
        event.description = errorMessage;
        ServiceLocator.getInstance().get(AppMessageService.class).post(event);
    }

    /**
     * Reads the stored JSON, passing "" as the default for getSecureString, and parses it.
     */
    private AuthToken restoreAuthToken() {
        EncryptedSharedPrefService encryptedSharedPrefService = ServiceLocator.getInstance().get(EncryptedSharedPrefService.class);
        String jsonString = encryptedSharedPrefService.getSecureString(SHARED_PREFERENCES_KEY, "");

        AuthToken authToken = parseAuthToken(jsonString);
        if (authToken != null) {
            return authToken;
        }

        // When the stored JSON yields no access token, this posts "cannot_restore_token" and
        // returns null. getAuthToken then keeps authToken null, so its next call retries the
        // restore and posts the event again.
        AppMessageEvent event = new AppMessageEvent("401_error");
        event.type = "account";
        event.description = "cannot_restore_token";
        ServiceLocator.getInstance().get(AppMessageService.class).post(event);
        return null;
    }

    /**
     * Clears both the in-memory and the stored copy. The next getAuthToken call goes back to
     * restoreAuthToken.
     */
    public void clean() {
        this.authToken = null;
        EncryptedSharedPrefService encryptedSharedPrefService = ServiceLocator.getInstance().get(EncryptedSharedPrefService.class);
        encryptedSharedPrefService.removeSecureString(SHARED_PREFERENCES_KEY);
    }

    /**
     * Trades an older token for a new pair using a password grant that carries legacy_token as a
     * header. The request is scheduled on the io scheduler when subscribed.
     */
    public Observable<ActionContext> exchangeLegacyTokenForNew(String token) {

        ActionContext actionContext = new ActionContext("refresh_token");
        actionContext.put("request",
                new RequestHeaders()
                        .addHeader("client_id", "YOUR_CLIENT_ID")
                        .addHeader("grant_type", "password")
                        .addHeader("legacy_token", token)
        );

        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendJSONRequest("POST", "patient_api/v1/oauth/token",
                        null, actionContext)
                .subscribeOn(Schedulers.io())
                .flatMap((z -> {
                    // Only a SUCCESS result updates the stored token; any other status leaves it
                    // untouched. Either way the unchanged context is re-emitted, so subscribers
                    // see the raw result.
                    if (z.status == ActionContext.ResultStatus.SUCCESS) {
                        HttpResponse response = z.get("response");
                        updateAuthToken(response.toString());
                    }
                    return Observable.just(z);

                }));
    }

    /**
     * Double-checked lazy restore. The cheap unlocked check covers the common case, and the second
     * check inside the monitor keeps two threads from both restoring. The method returns null
     * while no token can be restored.
     */
    public AuthToken getAuthToken() {

        if (authToken == null) {
            synchronized (authTokenLock) {
                if (authToken == null) {
                    authToken = restoreAuthToken();
                }
            }
        }
        return authToken;

    }

    /**
     * The first caller to win mIsRefreshing closes LOCK, refreshes (or skips the request inside
     * the 250000 ms window), opens LOCK and returns accessTokenBeingRefreshed. Concurrent callers
     * block on LOCK for up to 250000 ms and return that same shared value, or null on timeout.
     */
    public String getRefreshedAccessToken() {
        // With no token at all this yields "", so the missing-token and empty-refresh-token cases
        // share the "refreshToken_null_or_empty" path below.
        String authTokenString = (getAuthToken() != null) ? getAuthToken().refreshToken : "";

        if (authTokenString == null || authTokenString.isEmpty()) {

            AppMessageEvent event = new AppMessageEvent("401_error");
            event.type = "account";
            event.description = "refreshToken_null_or_empty";
            ServiceLocator.getInstance().get(AppMessageService.class).post(event);
            return null;

        } else {
            // Only one thread gets past here at a time. Closing LOCK before doing any work makes
            // later callers block at LOCK.block instead of reading a half-finished result.
            if (mIsRefreshing.compareAndSet(false, true)) {
                LOCK.close();

                ActionContext actionContext = new ActionContext("refresh_token");
                actionContext.put("request",
                        new RequestHeaders()
                                .addHeader("client_id", "YOUR_CLIENT_ID")
                                .addHeader("flavor_id", Strings.get("client_id"))
                                .addHeader("praxisapp_client_id", Strings.get("client_id"))
                                .addHeader("grant_type", "refresh_token")
                                .addHeader("refresh_token", authTokenString));

                // Skip the network call if a refresh happened only recently
                if (lastRefresh == 0 || (System.currentTimeMillis()
                        - lastRefresh) > (250000)) {

                    // Example: a refresh ends at time T, and a call at T + 100000 ms finds 100000
                    // is not above 250000. It skips the request and returns the previous
                    // accessTokenBeingRefreshed. The very first call always runs, because
                    // lastRefresh is 0.
                    try {

                        // blockingFirst makes this caller wait for the io-scheduler request,
                        // including every retry delay, before it can release LOCK.
                        accessTokenBeingRefreshed = (String) ServiceLocator.getInstance().get(NetworkingService.class)
                                .performBackendJSONRequest("POST", "patient_api/v1/oauth/token",
                                        null, actionContext)
                                .subscribeOn(Schedulers.io())
                                .map(z -> {
                                    // Classifies the result by HTTP code: below 100 or 500 and
                                    // above throws so retryWhen retries, 400 with error
                                    // "invalid_grant" yields the sentinel string, and 200 stores
                                    // the new token. Any other code returns the current
                                    // authToken's access token unchanged.
                                    int responseCode = (Integer) z.get("code");
                                    HttpResponse response = z.get("response");

                                    // Example: a 503 or a code of 0 throws here, so retryWhen
                                    // retries the request after a delay.
                                    if (responseCode >= 500 || responseCode < 100) {
                                        throw new RuntimeException("Backend request failed");

                                    }
                                    if (responseCode == 400) {
                                        JsonBody jsonBody = JsonBody.parse(response.toString());
                                        String errorCode = jsonBody.get("error").asString();
                                        if (errorCode != null && errorCode.equals("invalid_grant")) {
                                            return "400_invalid_grant";
                                        }
                                    }
                                    if (z.status == ActionContext.ResultStatus.ERROR) {
                                        String errorMessage = "getRefreshedAccessToken error: " +
                                                z.message + ", code: " + z.getString("code");
                                        FirebaseCrashlytics.getInstance().log(errorMessage);
                                    }
                                    // OK response hence parse result

                                    if (responseCode == 200) {
                                        updateAuthToken(response.toString());
                                    }
                                    // Reads authToken after the update, so on 200 this returns the
                                    // token just stored. If storing failed, it returns the
                                    // previous one.
                                    return authToken.accessToken;
                                })
                                .retryWhen(retries -> retries
                                        .zipWith(Observable.range(1, 6), (throwable, retryCount) -> retryCount)
                                        .flatMap(retryCount -> {
                                            // Failures are paired with 1 to 6. Failures 1 to 5
                                            // each wait 20 s and resubscribe, and failure 6
                                            // becomes "Max retries reached". That is at most six
                                            // attempts and about 100 s of waiting.
                                            if (retryCount < 6) {
                                                return Observable.timer(20, TimeUnit.SECONDS);
                                            } else {
                                                return Observable.error(new RuntimeException("Max retries reached"));
                                            }
                                        }))
                                .blockingFirst();

                        // The sentinel is also posted as a 401 account event, and it is still
                        // returned to this caller and to every thread waiting on LOCK.
                        if (accessTokenBeingRefreshed.equals("400_invalid_grant")) {

                            AppMessageEvent event = new AppMessageEvent("401_error");
                            event.type = "account";
                            event.description = "400_invalid_grant";
                            ServiceLocator.getInstance().get(AppMessageService.class).post(event);
                        }
                    } catch (RuntimeException e) {
                        // Any RuntimeException, including "Max retries reached", falls back to the
                        // previous access token as the shared result. In the foreground the user
                        // gets a 503 message; in the background the process is killed.
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                        AuthToken currentToken = authToken;
                        accessTokenBeingRefreshed = (currentToken != null) ? currentToken.accessToken : null;
                        if (MyApplication.instance.isAppInForeground()) {
                            AppMessageEvent event = new AppMessageEvent("503_error");
                            event.description = Strings.get("body_503_error");
                            event.type = "account";
                            ServiceLocator.getInstance().get(AppMessageService.class).post(event);
                        } else {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }

                    // Set after a successful refresh and after a failed one alike, so either one
                    // starts the 250000 ms window in which further calls skip the request.
                    lastRefresh = System.currentTimeMillis();

                }
                // LOCK is opened before the flag clears. A caller that arrives in between loses
                // compareAndSet, passes the open LOCK at once, and returns the current result.
                LOCK.open();
                mIsRefreshing.set(false);
                return accessTokenBeingRefreshed;
            }

            // False means the wait timed out while a refresh was still running, and the method
            // then falls through to return null.
            if (LOCK.block(250000)) {
                return accessTokenBeingRefreshed;
            }

        }
        return null;
    }

    public void refreshToken() {
        // Nothing is refreshed without a restorable token.
        if (getAuthToken() == null) return;

        // Only one caller builds and subscribes the request. A caller that loses tryLock waits in
        // lock() until the holder unlocks and then returns without starting its own request.
        if (lock.tryLock()) {
            try {
                ActionContext actionContext = new ActionContext("refresh_token");
                actionContext.put("request",
                        new RequestHeaders()
                                .addHeader("client_id", "YOUR_CLIENT_ID")
                                .addHeader("flavor_id", Strings.get("client_id"))
                                .addHeader("praxisapp_client_id", Strings.get("client_id"))
                                .addHeader("grant_type", "refresh_token")
                                .addHeader("refresh_token", getAuthToken().refreshToken));
                Disposable tokenRefreshDisposable = ServiceLocator.getInstance().get(NetworkingService.class)
                        .performBackendJSONRequest("POST",
                                "patient_api/v1/oauth/token",
                                null,
                                actionContext)
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                z -> {
                                    // The response goes to updateAuthToken without a status check,
                                    // and that method stores only JSON that parses to a non-empty
                                    // access_token. A failed stream is only recorded in
                                    // Crashlytics.
                                    HttpResponse response = z.get("response");
                                    updateAuthToken(response.toString());
                                },
                                throwable -> FirebaseCrashlytics.getInstance().recordException(throwable));
                disposables.add(tokenRefreshDisposable);

            } finally {
                lock.unlock();
            }

        } else {
            lock.lock();
            lock.unlock();
        }

    }

    /**
     * Passing null means no token counts as refused, since String.equals(null) is false, so only
     * local expiry forces a refresh.
     */
    public String refreshTokenSync() {
        return refreshTokenSync(null);
    }

    /**
     * As refreshTokenSync(), but the access token that the backend has just refused is refreshed
     * even when it is not expired by the local clock.
     */
    public String refreshTokenSync(String refusedAccessToken) {
        // 1. Fast path: token valid
        Log.d(TAG, "refreshTokenSync is called");
        // This first check runs without taking refreshLock. If the current token is unexpired and
        // differs from refusedAccessToken, it is returned at once.
        AuthToken currentToken = getAuthToken();
        // Example: the backend refused token T. If the stored token is still T, the method goes on
        // to refresh. If another thread has already stored T2, T2 is returned without a request.
        if (currentToken != null && !currentToken.isExpired() && !currentToken.accessToken.equals(refusedAccessToken)) {
            return currentToken.accessToken;
        } else if (currentToken != null) {
            Log.d(TAG, "refreshTokenSync: currentToken is expired");
        }

        // 2. Acquire lock
        refreshLock.lock();
        try {
            // The check is repeated under the lock, so threads that queued behind a refresher
            // reuse its fresh token instead of sending a second request with a refresh token that
            // may already be spent.
            currentToken = getAuthToken();
            if (currentToken != null && !currentToken.isExpired() && !currentToken.accessToken.equals(refusedAccessToken)) {
                Log.d(TAG, "refreshTokenSync: use new token refreshed from another thread");
                return currentToken.accessToken;
            }

            // With no token this yields "", which leads to the "refreshToken_null_or_empty" error
            // below.
            String refreshTokenString = (currentToken != null) ? currentToken.refreshToken : "";
            if (refreshTokenString == null || refreshTokenString.isEmpty()) {
                postError("refreshToken_null_or_empty");
                return null;
            }

            ActionContext actionContext = new ActionContext("refresh_token");
            actionContext.put("request", new RequestHeaders()
                    .addHeader("client_id", "YOUR_CLIENT_ID")
                    .addHeader("flavor_id", Strings.get("client_id"))
                    .addHeader("praxisapp_client_id", Strings.get("client_id"))
                    .addHeader("grant_type", "refresh_token")
                    .addHeader("refresh_token", refreshTokenString));

            HttpResponse response = ServiceLocator.getInstance().get(NetworkingService.class)
                    .performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, actionContext)
                    .subscribeOn(Schedulers.io())
                    .map(z -> {
                        // Classifies the result: a missing response or a transport error throws,
                        // and so does any code that is neither 200 nor in 400–499. So 200 and 4xx
                        // pass through, while 302 or 503 throw and are retried.
                        HttpResponse simpleDataResponse = z.get("response");
                        if (simpleDataResponse == null || simpleDataResponse.error != null) {
                            ServiceLocator.getInstance().get(FirebaseService.class).logRefreshTokenError("authtoken_nores_or_error");
                            throw new RuntimeException("Backend request failed");
                        }
                        Log.d(TAG, "simpleDataResponse.statusCode: " + simpleDataResponse.statusCode);
                        if (simpleDataResponse.statusCode != 200 && (simpleDataResponse.statusCode < 400 || simpleDataResponse.statusCode >= 500)) {
                            ServiceLocator.getInstance().get(FirebaseService.class).logRefreshTokenError("authtoken_" + simpleDataResponse.statusCode);
                            throw new RuntimeException("Backend request failed");
                        }
                        return simpleDataResponse;
                    })
                    .retryWhen(retries -> retries
                            .zipWith(Observable.range(1, 5), (throwable, retryCount) -> retryCount)
                            .flatMap(retryCount -> {
                                if (retryCount < 5) {
                                    return Observable.timer(10, TimeUnit.SECONDS);
                                } else {
                                    return Observable.error(new RuntimeException("Max retries reached"));
                                }
                            }))
                    .blockingFirst();

            if (response == null) {
                throw new RuntimeException("Backend request failed");
            }

            // Every 4xx posts a 401 account event. Its description is "400_invalid_grant" for 400
            // and "error_<code>" otherwise, for example "error_401", while 410 instead gets
            // message "410_error" and description "body_410_error". All of them return the one
            // sentinel "400_invalid_grant" to callers.
            if (response.statusCode >= 400 && response.statusCode < 500) {
                AppMessageEvent event = new AppMessageEvent("401_error");
                event.type = "account";
                event.description = response.statusCode == 400 ? "400_invalid_grant" : "error_" + response.statusCode;
                if (response.statusCode == 410) {
                    event.message = "410_error";
                    event.description = "body_410_error";
                }
                ServiceLocator.getInstance().get(AppMessageService.class).post(event);
                ServiceLocator.getInstance().get(FirebaseService.class).logRefreshTokenError("oauth/token_" + response.statusCode);
                return "400_invalid_grant";
            }

            // Only a 200 response reaches this point; its body is parsed as a new token pair.
            AuthToken newToken = parseAuthToken(response.toString());
            if (newToken == null || newToken.accessToken == null || newToken.accessToken.isEmpty()) {
                ServiceLocator.getInstance().get(FirebaseService.class).logRefreshTokenError("invalid_token_response" + response.statusCode);
                postError("invalid_token_response");
                return null;
            }

            // If storage fails the method returns null and keeps the old in-memory token, so
            // memory never gets ahead of what restoreAuthToken could reload.
            if (!persistAuthToken(response.toString(), newToken)) {
                return null;
            }

            synchronized (authTokenLock) {
                this.authToken = newToken;
            }
            Log.d(TAG, "refreshTokenSync: got new token");
            return newToken.accessToken;

        } catch (RuntimeException e) {
            // Covers "Max retries reached", the null-response check and any other
            // RuntimeException. The failure is recorded, then the user sees a 503 message in the
            // foreground or the process is killed in the background, and the method returns null.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);

            if (MyApplication.instance.isAppInForeground()) {
                AppMessageEvent event = new AppMessageEvent("503_error");
                event.description = Strings.get("body_503_error");
                event.type = "account";
                ServiceLocator.getInstance().get(AppMessageService.class).post(event);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } finally {
            // 7. Release lock
            refreshLock.unlock();
        }
        return null;
    }

    /**
     * Holds refreshLock for the whole call, blocking request included. If isRefreshing is set, it
     * waits on refreshDone, which releases refreshLock while waiting, and then returns the stored
     * token instead of refreshing.
     */
    public String refreshTokenSyncOld() {
        // 1. Acquire lock
        refreshLock.lock();
        try {
            // 3. Wait if another thread is refreshing
            if (isRefreshing) {
                while (isRefreshing) {
                    try {
                        refreshDone.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before reporting, so code further up the
                        // call stack can still see the interruption. The method then returns null
                        // without a token.
                        Thread.currentThread().interrupt();
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);

                        if (MyApplication.instance.isAppInForeground()) {
                            AppMessageEvent event = new AppMessageEvent("503_error");
                            event.description = Strings.get("body_503_error");
                            event.type = "account";
                            ServiceLocator.getInstance().get(AppMessageService.class).post(event);
                        } else {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                        return null;
                    }
                }
                // After refresh, another thread did it â†’ use new token
                AuthToken newToken = getAuthToken();
                // Logs only whether a token exists, never its value.
                Log.d(TAG, "refreshTokenSync returns: " + (newToken != null ? "[hidden]" : "null"));
                return newToken != null ? newToken.accessToken : null;
            }

            // 4. Start refresh
            isRefreshing = true;
            try {
                AuthToken currentToken = getAuthToken();
                // An empty refresh token is turned into "" and rejected just below, like a missing
                // token.
                String refreshTokenString = (currentToken != null && !currentToken.refreshToken.isEmpty())
                        ? currentToken.refreshToken : "";

                if (refreshTokenString == null || refreshTokenString.isEmpty()) {
                    postError("refreshToken_null_or_empty");
                    return null;
                }

                ActionContext actionContext = new ActionContext("refresh_token");
                actionContext.put("request", new RequestHeaders()
                        .addHeader("client_id", "YOUR_CLIENT_ID")
                        .addHeader("flavor_id", Strings.get("client_id"))
                        .addHeader("praxisapp_client_id", Strings.get("client_id"))
                        .addHeader("grant_type", "refresh_token")
                        .addHeader("refresh_token", refreshTokenString));

                // The retries are handled by Rx, that means code bellow is iterated 6 times
                HttpResponse response = ServiceLocator.getInstance().get(NetworkingService.class)
                        .performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, actionContext)
                        .subscribeOn(Schedulers.io())
                        .map(z -> {
                            // Codes below 100 or from 500 up throw and are retried, and every
                            // other code passes through. Example: 503 retries, 401 reaches the 4xx
                            // branch, and 302 falls through to parseAuthToken.
                            HttpResponse simpleDataResponse = z.get("response");
                            Log.d(TAG, "simpleDataResponse.statusCode: " + simpleDataResponse.statusCode);
                            if (simpleDataResponse.statusCode >= 500 || simpleDataResponse.statusCode < 100) {
                                throw new RuntimeException("Backend request failed");
                            }
                            return simpleDataResponse;
                        })
                        .retryWhen(retries -> retries
                                .zipWith(Observable.range(1, 6), (throwable, retryCount) -> retryCount)
                                .flatMap(retryCount -> retryCount < 6
                                        ? Observable.timer(20, TimeUnit.SECONDS)
                                        : Observable.error(new RuntimeException("Max retries reached"))))
                        .blockingFirst();

                if (response == null) {
                    postError("no_response");
                    return null;
                }

                // Unlike refreshTokenSync, every 4xx here uses the same description
                // "400_invalid_grant".
                if (response.statusCode >= 400 && response.statusCode < 500) {
                    AppMessageEvent event = new AppMessageEvent("401_error");
                    event.type = "account";
                    event.description = "400_invalid_grant";
                    ServiceLocator.getInstance().get(AppMessageService.class).post(event);

                    return "400_invalid_grant";
                }

                AuthToken newToken = parseAuthToken(response.toString());
                if (newToken == null || newToken.accessToken == null) {
                    postError("invalid_token_response");
                    return null;
                }
                persistAuthToken(response.toString(), newToken);
                synchronized (authTokenLock) {
                    this.authToken = newToken;
                }
                return newToken.accessToken;

            } finally {
                // Mark the refresh as finished and wake up waiting threads
                isRefreshing = false;
                // signalAll is allowed here only because refreshLock is still held. The outer
                // finally runs after this inner one and releases the lock.
                refreshDone.signalAll();
            }

        } catch (RuntimeException e) {
            // Handles failures the same way as refreshTokenSync: record the exception, show a 503
            // message in the foreground, kill the process in the background, and return null.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);

            if (MyApplication.instance.isAppInForeground()) {
                AppMessageEvent event = new AppMessageEvent("503_error");
                event.description = Strings.get("body_503_error");
                event.type = "account";
                ServiceLocator.getInstance().get(AppMessageService.class).post(event);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } finally {
            // 7. Release lock
            refreshLock.unlock();
        }
        return null;
    }

    /**
     * Parses, then persists, then assigns. JSON without an access_token, or a failed write, leaves
     * the previous token in place with no error returned. exchangeLegacyTokenForNew, refreshToken
     * and getRefreshedAccessToken's 200 branch all store tokens through here.
     */
    public void updateAuthToken(String jsonStr) {
        Log.d(TAG, "updateAuthToken");
        AuthToken token = parseAuthToken(jsonStr);
        if (token != null && persistAuthToken(jsonStr, token)) {
            synchronized (authTokenLock) {
                authToken = token;
            }
        }
    }
}
