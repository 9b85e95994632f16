/*
 * Bootstraps the Android process. onCreate wires the service locator, loads styles and
 * translations, registers the global RxJava, screen and activity hooks, and builds the periodic
 * sync stream that AppLifecycleObserver subscribes to on process start and disposes on stop.
 * Subscriptions from several places collect in the shared disposables container, which that
 * observer also adds to. The app-message subscription starts or stops NewsScheduler on screen
 * events while the app is in the foreground and the account is ready. clear wipes preferences and
 * service state, and updatePushToken reports a changed push token to the backend, rolling the
 * stored token back on failure.
 */
package com.elbetec.praxis_app;

import com.facebook.soloader.SoLoader;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManagerFactory;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.listeners.ScreenListener;
import com.elbetec.praxis_app.core.managers.NewsScheduler;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CheckFileTypeService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.EncryptedSharedPrefService;
import com.elbetec.praxis_app.core.services.LogService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.doctors.providers.DoctorListProvider;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.StyleManager;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import network.ReachabilityService;
import network.RequestHeaders;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import Z3.a_2;

/**
 * Registered as its own activity lifecycle callback in onCreate; of those callbacks only
 * onActivityResumed has a body.
 */
public class MyApplication extends Application
        implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "app:";

    /**
     * Public and also returned by getDisposables, so AppLifecycleObserver and the subscriptions
     * made in onCreate and updatePushToken all add to this one container.
     */
    public a_2 disposables = new a_2();

    /**
     * Set first thing in onCreate; static accessors such as getAppContext throw a
     * NullPointerException if used before then.
     */
    @Deprecated
    public static MyApplication instance;

    /**
     * Written by setAppInForeground from the lifecycle observer and by onActivityResumed, and read
     * by the screen-backlight handler in onCreate.
     */
    private Boolean appInForeground = false;
    /**
     * Starts empty, so the first call to updatePushToken with any non-empty token always sends it.
     */
    private AtomicReference<String> currentPushToken = new AtomicReference<>("");
    private Disposable updatedInfosDisposable;
    /**
     * Cold stream built at the end of onCreate; nothing runs until a subscriber attaches, and each
     * subscription gets its own timer.
     */
    private Observable<Long> updatedInfosObservable;

    public Boolean isChatVisible =  false;
    public Boolean isOVSLobbyVisible = false;

    /**
     * Activates the strict mode for finding errors in the main thread.
     */
    private void doEnableStrictMode() {
        // Network access on the calling thread is only logged, so violations never crash the app.
        StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder()
                        .detectNetwork()
                        .penaltyLog()
                        .build());
        // VM-wide checks, such as leaked closeable objects, are likewise only logged.
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                        .detectAll()
                        .penaltyLog()
                        .build());
    }

    /**
     * Enables the strict mode to find hidden errors in our threaded
     * world.
     * This will also trigger later on startup.
     */
    private void enableStrictMode() {
        // Activate strict mode
        doEnableStrictMode();

        // The no-argument Handler binds to the calling thread's looper, so the second call runs on
        // that same thread, ahead of messages already queued there.
        Handler handler = new Handler();

        // Activate it once more from the front of the main message queue
        handler.postAtFrontOfQueue(this::doEnableStrictMode);
    }

    /**
     * Returns the application context.
     *
     * @deprecated Should not use this or at least try not to use it!
     * @return The current context of the application.
     */
    @Deprecated
    public static Context getAppContext() {
        // Requires onCreate to have run, since instance is null before then.
        return instance.getApplicationContext();
    }

    private String getCurProcessName() {
        final Context context = getApplicationContext();
        final int pid = android.os.Process.myPid();
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Matches this process's pid against the running app processes and returns that entry's
        // name; the empty string comes back when no entry matches.
        for (final ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }

        return "";
    }

    /**
     * Returns information about the current mobile device.
     * @return String with some mobile device information.
     */
    public static String getDeviceInfo(){
        // There is no space between "Android" and the release number: release 13, display ID,
        // brand B and model M give "Android13_ID, B M".
        String os = "Android" + android.os.Build.VERSION.RELEASE + "_" + Build.DISPLAY + ", ";
        String version = Build.BRAND + " " + Build.MODEL;
        return os+version;
    }

    /**
     * Returns the current app set id.
     *
     * @return Observable which returns the app set id or an error.
     */
    public Observable<String> getAppSetIdObservable() {
        // Emits exactly one string and completes, or fails with the Play services error. The
        // disposed checks drop results that arrive after the subscriber has gone. Example: scope 1
        // and id "abc" give the "app_var" string followed by "_1_abc".
        return Observable.create(emitter ->
            AppSet.getClient(getAppContext()).getAppSetIdInfo().addOnSuccessListener(appSetIdInfo -> {
                if (!emitter.isDisposed()) {
                    emitter.onNext(Strings.get("app_var") + "_" + appSetIdInfo.getScope() + "_" + appSetIdInfo.getId());
                    emitter.onComplete();
                }
            }).addOnFailureListener(e -> {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }));
    }

    /**
     * Initializes the SSL context.
     *
     * @param context Application context.
     */
    private void initializeSSLContext(Context context) {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Updates the security provider through Google Play services; both Play services
            // failures are only printed, so startup continues with the existing provider.
            ProviderInstaller.installIfNeeded(context);
            Log.d("ssl:", "context installed");
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the message of the given action context to the log file.
     */
    private static void appendToLogFile(ActionContext ac) {
        // Assumes the locator can supply a LogService; a null result would throw here.
        LogService logService = ServiceLocator.getInstance().get(LogService.class);
        logService.appendToLogFile(ac.message);
    }

    /**
     * Loads all translations within a background thread.
     * This starts after the synchronous loading of the default translations.
     */
    private void loadTranslationsInBackground() {
            // Runs on the io scheduler after onCreate has synchronously loaded the default
            // translations, so startup does not wait for these files to be parsed.
            Disposable disposable = Completable.fromAction(() -> {
                    Log.d(TAG, "Starting to load translation files in background...");
                    // Load German strings file within background thread.
                    List<String> germanLanguageFiles = new ArrayList<>();
                    germanLanguageFiles.add("android_de");
                    germanLanguageFiles.add("chat_de");
                    germanLanguageFiles.add("corona_de");
                    germanLanguageFiles.add("custom_de");
                    germanLanguageFiles.add("eczema_de");
                    germanLanguageFiles.add("postcovid_de");
                    germanLanguageFiles.add("studies_de");
            // Files load one after another in list order; an exception in one skips the remaining
            // files and the language switch, and ends in the error callback below.
            for (final String language : germanLanguageFiles) {
                e4.TranslationManager.getInstance().loadTranslationFile("de", "translations/" + language + ".xml",
                        getApplicationContext());
            }
            // Set only after all seven files have loaded, so the language never switches to a
            // partly loaded German set.
            e4.TranslationManager.getInstance().currentLanguage = "de";
            }).subscribeOn(Schedulers.io()).subscribe(
                () -> Log.d(TAG, "Translations loaded successfully in background."),
                throwable -> Log.e(TAG, "Failed to load translations in background.",
                    throwable));

        // Tracked in the shared container with the other app-wide subscriptions.
        disposables.add(disposable);
    }

    /**
     * Resets local state in three stages: plain shared preferences, encrypted preferences, then
     * the cached data of each singleton service. Each locator lookup here must return a service,
     * since none of them is null-checked.
     */
    public void clear() {
        Log.d(TAG, "in clear");
        // clean all global shared preferences
        storage.PreferenceStore.getPreferences().edit().clear().apply();

        // Cleanup the encrypted prefs
        EncryptedSharedPreferences encryptedPrefs = ((EncryptedSharedPrefService) ServiceLocator
                .getInstance().get(EncryptedSharedPrefService.class)).getInstance();
        // The encrypted store can be unavailable, in which case only the other stages run.
        if (encryptedPrefs != null) {
            encryptedPrefs.edit().clear().apply();
        }

        // clean all single services
        DoctorListProvider.getInstance().clear();
        ServiceLocator.getInstance().get(MessageSource.class).clean();
        ServiceLocator.getInstance().get(ChatService.class).clean();
        ServiceLocator.getInstance().get(LogbookSource.class).clean();
        TeleMedOVSService.cleanOVSLogbook();
        ServiceLocator.getInstance().get(KeystoreService.class).clean();
        ServiceLocator.getInstance().get(AccountPropertiesSource.class).clean();
        ServiceLocator.getInstance().get(CryptoService.class).clear();
        ServiceLocator.getInstance().get(StudiesService.class).clean();
        ServiceLocator.getInstance().get(AccountSource.class).clean();
        ServiceLocator.getInstance().get(TherapyFeed.class).clean();
        ServiceLocator.getInstance().get(AuthTokenService.class).clean();
    }

    public a_2 getDisposables() {
        return disposables;
    }

    public Observable<Long> getUpdatedInfosObservable() {
        return updatedInfosObservable;
    }

    public boolean isAppInForeground() {
        return appInForeground;
    }

    public Boolean isPermitted(String[] permissions) {
        for (final String s : permissions) {
            // A result of 0 is PackageManager.PERMISSION_GRANTED. Returns false at the first
            // denied permission and skips the rest; an empty array yields true.
            Boolean singlePermission = ContextCompat.checkSelfPermission(this, s) == 0;
            if (!singlePermission) {
                Log.d("isPermitted", s + ": false");
                return false;
            } else {
                Log.d("isPermitted", s + ": true");
            }
        }
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only switches the flag on; switching it off is left to AppLifecycleObserver.onStop
        // through setAppInForeground.
        if (!this.appInForeground) {
            Log.d(TAG, "app goes to foreground");
            this.appInForeground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so getAppContext works for everything started below.
        instance = this;
        super.onCreate();
        Log.d(TAG, "MyApp create");

        // Add our own lifecycle observer to observe application lifecycle changes
        AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver(this);
        // The observer reads updatedInfosObservable in onStart, but that field is only assigned at
        // the end of this method; while it is still null, onStart skips the sync scheduler.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);

        // Set the default css theme
        StyleManager.getInstance().addTheme("light", "theme_light.css");
        StyleManager.getInstance().setTheme("light");

        // Load and initialize the default translations
        Utils.loadTranslationsFromStringResources(getApplicationContext());

        // Asynchronously load the larger translation files in background thread
        loadTranslationsInBackground();

        // Initialize our service forge
        ServiceLocator.getInstance().factory = new MyServiceFactory();

        // Initialize the firebase service first
        FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
        // The locator is first queried here and relies on the factory set just above; Firebase is
        // set up before the Rx error handler below, which logs through it.
        firebaseService.init(getApplicationContext());

        // Inject the logbook source service right from the start
        ServiceLocator.getInstance().get(LogbookSource.class);
        // The allowed file types load in the background, before a message's attachment is tapped
        ServiceLocator.getInstance().get(CheckFileTypeService.class);

        // Inject the encrypted shared pref service and migrate the key from the old system into it
        EncryptedSharedPrefService encryptedSharedPrefService = ServiceLocator.getInstance().get(
                EncryptedSharedPrefService.class);
        // The key migration runs before AuthTokenService is first requested below.
        encryptedSharedPrefService.migrateKeyFromOldSystem("pa_atas");

        // Inject the auth token service
        ServiceLocator.getInstance().get(AuthTokenService.class);

        // Initialize network status (observer) on application startup
        // and get first network status
        Disposable networkingDisposable = ServiceLocator.getInstance().get(
                ReachabilityService.class).observeStatus().take(1L).subscribe(networkStatus -> {
                    Log.d(TAG,
                    "first network status: " + networkStatus.isConnected());
                },error -> {
                    Log.e(TAG, "error by getting first network status: " + error.getMessage());
        });
        // take(1) ends this subscription after the first status, so it logs only once; the service
        // stays in the locator for the lifecycle observer's recheck.
        disposables.add(networkingDisposable);

        // Register a global handler so we know when we got an uncaught rx error
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable != null) {
                // Errors with no message are reported as "message is null", so the analytics event
                // always carries a value.
                String msg = (throwable.getMessage() != null) ? throwable.getMessage()
                        : "message is null";
                ServiceLocator.getInstance().get(FirebaseService.class)
                        .logEvent("uncaught_rx_error", "message", msg);
                Log.e("app", "got uncaught rx error: " + msg);
            }
        });

        // Initialize with this application
        SoLoader.init(this, false);

        AppMessageService appMessageService = ServiceLocator.getInstance().get(
                AppMessageService.class);
        // onErrorReturn turns a stream failure into one account event with message "nope", which
        // matches neither branch below, and the stream then completes. Passing disposables to
        // subscribe adds the observer to that container and removes it again when the stream
        // terminates.
        appMessageService.getSubject().onErrorReturn(error -> {
                    Log.e(TAG, "error in app message listener: " + error.getMessage());
                    return new AppMessageEvent("nope").type("account");
                }).subscribe(appMessage -> {
                    // After a log-in event the message list is reloaded from the server.
                    if (appMessage.type.equals("account") && appMessage.message.equals("logged_in")) {
                        ServiceLocator.getInstance().get(MessageSource.class)
                                .forceReloadRemotely(true);
                    }
                    Account account =
                        ((AccountSource) ServiceLocator.getInstance()
                            .get(AccountSource.class)).lastKnownAccount;
                    // Backlight events act only when a known account is ready; the foreground
                    // checks inside leave the scheduler alone in the background, where onStop has
                    // already stopped it.
                    if (appMessage.type.equals("screen_backlight") &&
                            account != null && account.isReady) {
                        Log.d(TAG, "is service running: " + NewsScheduler.isRunning());
                        // Any message other than "on" counts as off: "off" with the app in the
                        // foreground and NewsScheduler running stops it.
                        if (appMessage.message.equals("on")) {
                            if (appInForeground && !NewsScheduler.isRunning()) {
                                Log.d(TAG, "starting service");
                                NewsScheduler.start();
                            }
                        } else {
                            if (appInForeground && NewsScheduler.isRunning()) {
                                Log.d(TAG, "stopping service");
                                NewsScheduler.stop();
                            }
                        }
                    }
                }, error -> {
                    Log.e(TAG, "error in app message listener: " + error.getMessage());
                },
                () -> {

                }, disposables);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered at runtime because screen on and off broadcasts only reach dynamically
        // registered receivers.
        registerReceiver(new ScreenListener(), filter);
        // Makes this class receive the activity callbacks above, including onActivityResumed.
        registerActivityLifecycleCallbacks(this);

        U3.FontCache.loadFont(this.getAssets(), "themes/fonts/MaterialIcons-Regular.ttf");

        // Restart all schedulers
        SchedulerManagerFactory.getInstance().getSchedulerManager(this).restartAll();

        // make sure we send new push token to server
        GcmManager.getInstance().storeRegistrationIsSentToServer(false);

        // debug code to watch disposables
        Observable.interval(10L, 60L, TimeUnit.SECONDS).subscribeOn(
                Schedulers.computation()).onErrorResumeNext(throwable -> {
                    // On an interval error the watcher emits one final tick with the value 100 and
                    // completes instead of failing.
                    Log.d("Disposables", "got some error");
                    return Observable.just(100L);
                }).subscribe(aLong -> {
                    // First tick 10 seconds after startup, then every 60 seconds, on the
                    // computation scheduler.
                    Log.d("Disposables", "Tick! elements: " + disposables.f());
                    disposables.e();
                },
                throwable -> {
                    Log.d("Disposables", "error in watcher: " + throwable.getMessage());
                },
                () -> {
                    Log.d("Disposables", "watcher finished");
                }, disposables);

        // here we schedule the updated infos call.
        updatedInfosObservable = Observable.interval(15L, 60L, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .doOnNext(interval -> {
                    AppMessageService messageService =
                        ServiceLocator.getInstance().get(AppMessageService.class);
                    // Each subscriber's first sync runs 15 seconds after subscribing, then every
                    // 60 seconds, on an io thread. The observer subscribes again on each process
                    // start, so after returning to the foreground the first sync comes 15 seconds
                    // later. doOnError only logs, so an error still ends that subscription.
                    messageService.sync();
                }).doOnError(throwable -> {
                    Log.d("updatedInfos", "error in watcher: " + throwable.getMessage());
                });
    }

    @Override
    public void onTerminate() {
        // Dispose of network status "hooks"
        if (ServiceLocator.getInstance().get(ReachabilityService.class) != null) {
            // release drops the service's status hooks; it is skipped when the locator has no
            // instance.
            ServiceLocator.getInstance().get(ReachabilityService.class).release();
        }

        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public void setAppInForeground(boolean appInForeground) {
        // Called by AppLifecycleObserver with true on process start and false on stop.
        this.appInForeground = appInForeground;
    }

    public void updatePushToken(String token) {
        // Compare new token with the currently stored token and only update if
        // they are not the same, since we do not want to flood the server with
        // useless calls. The token counts as current from here, so a call that comes while this
        // one runs sends nothing; a failure below gives the previous one back.
        String previousPushToken = currentPushToken.getAndSet(token);
        // Example: stored "A", call with "B". getAndSet stores "B" and returns "A", so the request
        // goes out. A second call with "B" while the first still runs sees "B" and returns here
        // without a request.
        if (previousPushToken.equals(token)) {
            return;
        }

        // Get the app set id
        Disposable disposable = getAppSetIdObservable().observeOn(Schedulers.io())
            .flatMap(appId -> {
                // Build the request parameters
                String deviceInfo = getDeviceInfo();
                // In this release build mobile[version_info] is "10018", taken from
                // BuildConfig.VERSION_CODE.
                RequestHeaders requestHeaders = new RequestHeaders()
                        .addHeader("mobile[mobile_token]", token)
                        .addHeader("mobile[id_for_vendor]", appId)
                        .addHeader("mobile[device_info]", deviceInfo)
                        .addHeader("mobile[version_info]", BuildConfig.VERSION_CODE + "")
                        .addHeader("mobile[mobile_type]", "1");

                ActionContext ac = new ActionContext("post_push_token", ActionContext.ResultStatus.WAIT)
                        .put("request", requestHeaders.getHeaders());

                NetworkingService networkingService =
                    ServiceLocator.getInstance().get(NetworkingService.class);
                // The request runs only after the app set id arrives, on the io scheduler chosen
                // by observeOn above; an app set id failure skips it and goes straight to
                // doOnError.
                return networkingService.performBackendRequestWith401ErrorHandling("POST",
                        "patient_api/v1/mobiles", "new_access_token", ac);
            }).doOnNext(context -> {
                // A non-success result is not an Rx error, so it is handled here with the same
                // rollback as in doOnError.
                if (context.status == ActionContext.ResultStatus.SUCCESS) {
                    // All ok, now remember the token and post the push token update
                    currentPushToken.set(token);
                    AppMessageService messageService =
                        ServiceLocator.getInstance().get(AppMessageService.class);
                    messageService.post(new AppMessageEvent("push_token_updated")
                            .type("push").desc(token));
                } else {
                    // Update did not work
                    currentPushToken.compareAndSet(token, previousPushToken);
                    // compareAndSet restores the previous token only if no newer token was stored
                    // in the meantime: if a call with "C" has run since, the value stays "C".
                    AppMessageService messageService =
                        ServiceLocator.getInstance().get(AppMessageService.class);
                    messageService.post(new AppMessageEvent("cannot_update_push_token")
                            .type("push").desc(context.message));
                }
            }).doOnError(throwable -> {
                Log.e(TAG, "error in updatePushToken: " + throwable.getMessage());
                // The same rollback for thrown errors, so a later call with this token sends the
                // request again.
                currentPushToken.compareAndSet(token, previousPushToken);
                FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
                firebaseService.logEvent("update_push_token", "error", throwable.getMessage());
            }).subscribe();
        // Kept in the shared container like the other app-wide subscriptions.
        disposables.add(disposable);
    }
}
