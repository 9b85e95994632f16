package com.elbetec.praxis_app.core.managers;

import J4.a_2;

import android.util.Log;

import com.elbetec.praxis_app.news.model.NewsItem;

import java.util.concurrent.TimeUnit;

import q4.g_2;

import r4.b_2;

/**
 * Reloads news once on start and then every 60 minutes until stopped.
 */
public class NewsScheduler {
    private static final String TAG = "NewsShedule";


    private static g_2<String> observable;
    private static b_2 disposable;

    static void onScheduledTick(String text) {
        doWork(text);
    }

    private static void doWork(String message) {
        Log.d(TAG, "doing work nr. " + message + " on " + Thread.currentThread().getName());
        NewsItem.reloadRemotely();
    }

    /**
     * True while a subscription is held; stop clears it.
     */
    public static boolean isRunning() {
        return disposable != null;
    }

    /**
     * The interval stream is built once and reused; calling start again without stop replaces the
     * held subscription without disposing the old one.
     */
    public static void start() {
        if (observable == null) {
            observable = g_2
                    .M(60L, TimeUnit.MINUTES)
                    .f0(a_2.d())
                    .O(l -> l + " times II");
        }

        Log.d(TAG, "getSubject");

        disposable = (b_2) observable.g0(new io.reactivex.rxjava3.observers.a_2<String>() {
            @Override
            public void onNext(String text) {
                onScheduledTick(text);
            }

            // Errors are dropped, which ends the timer without logging.
            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() { Log.d(TAG, "completed"); }
        });

        // Loads at once instead of waiting for the first tick after 60 minutes.
        doWork("initial");
    }

    /**
     * Does nothing when not running or already disposed.
     */
    public static void stop() {
        if (disposable == null || disposable.isDisposed()) {
            return;
        }

        Log.d(TAG, "unsubscribe");
        disposable.dispose();
        disposable = null;
    }
}
