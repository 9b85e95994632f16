package com.elbetec.praxis_app;

import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import common.ServiceLocator;

import com.elbetec.praxis_app.core.managers.NewsScheduler;

import network.ReachabilityService;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Observes the whole process lifecycle, so onStart and onStop fire when the app as a whole enters
 * or leaves the foreground, not for each activity.
 */
public class AppLifecycleObserver implements DefaultLifecycleObserver {

    private static final String TAG = "AppLifecycleObserver";

    private final MyApplication application;
    private Disposable updatedInfosDisposable;

    public AppLifecycleObserver(MyApplication application) {
        this.application = application;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // App is in foreground
        Log.d(TAG, "APP IN FOREGROUND");
        // Set first, so code reacting to later steps already sees the app as foreground.
        application.setAppInForeground(true);

        // Try to restart network check
        if (ServiceLocator.getInstance().get(ReachabilityService.class) != null) {
            ServiceLocator.getInstance().get(ReachabilityService.class).forceRecheck();

            // And if there is still a connection error, display an error toast
            if (!ServiceLocator.getInstance().get(ReachabilityService.class).status.isConnected()) {
                Toast.makeText(application, "Bitte Internet überprüfen und die App neu starten", Toast.LENGTH_LONG).show();
            }
        }

        // Dispose of the currently running updatedInfos scheduler
        if (updatedInfosDisposable != null && !updatedInfosDisposable.isDisposed()) {
            updatedInfosDisposable.dispose();
        }

        // And restart the updatedInfos schduler
        Observable<Long> updatedInfosObservable = application.getUpdatedInfosObservable();
        // The observable is null until the application's onCreate has assigned it.
        if (updatedInfosObservable != null) {
            Log.d(TAG, "Starting updatedInfos scheduler");
            // Subscribing starts the interval. Each onStart creates a fresh subscription on the
            // same cold observable, so the timer restarts from its initial delay.
            updatedInfosDisposable = updatedInfosObservable.subscribe();
            // Also added to the shared container so the application can dispose it too.
            application.getDisposables().add(updatedInfosDisposable);
        }

        // Restart the NewsScheduler if it is not running
        if (!NewsScheduler.isRunning()) {
            Log.d(TAG, "Starting NewsScheduler");
            NewsScheduler.start();
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        // App is in background
        Log.d(TAG, "APP IN BACKGROUND");
        // Cleared before the schedulers stop, so handlers that check the flag no longer start
        // them.
        application.setAppInForeground(false);

        // Dispose of the updatedInfos scheduler
        if (updatedInfosDisposable != null && !updatedInfosDisposable.isDisposed()) {
            Log.d(TAG, "Stopping updatedInfos scheduler");
            updatedInfosDisposable.dispose();
        }

        // Stop the NewsScheduler if it is running
        if (NewsScheduler.isRunning()) {
            Log.d(TAG, "Stopping NewsScheduler");
            NewsScheduler.stop();
        }
    }
}
