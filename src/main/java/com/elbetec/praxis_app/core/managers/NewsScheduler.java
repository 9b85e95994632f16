/*
 * Static scheduler that reloads news remotely once right away and then every 60 minutes on an
 * RxJava interval. start builds the interval stream on first use and reuses it afterwards,
 * subscribes, and keeps the Disposable. isRunning reports whether that Disposable is held; stop
 * disposes it and clears it.
 */
package com.elbetec.praxis_app.core.managers;

import android.util.Log;

import com.elbetec.praxis_app.news.model.NewsItem;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class NewsScheduler {
    private static final String TAG = "NewsShedule";


    private static Observable<String> observable;
    private static Disposable disposable;

    static void onScheduledTick(String text) {
        doWork(text);
    }

    private static void doWork(String message) {
        Log.d(TAG, "doing work nr. " + message + " on " + Thread.currentThread().getName());
        NewsItem.reloadRemotely();
    }

    public static boolean isRunning() {
        return disposable != null;
    }

    public static void start() {
        if (observable == null) {
            // interval emits its first tick only after 60 minutes, with values 0, 1, 2 and so on;
            // map turns tick 0 into "0 times II", which doWork only logs.
            observable = Observable
                    .interval(60L, TimeUnit.MINUTES)
                    .subscribeOn(Schedulers.io())
                    .map(l -> l + " times II");
        }

        Log.d(TAG, "getSubject");

        disposable = observable.subscribeWith(new DisposableObserver<String>() {
            @Override
            public void onNext(String text) {
                onScheduledTick(text);
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() { Log.d(TAG, "completed"); }
        });

        // Runs on the caller's thread and covers the first hour before the interval fires.
        doWork("initial");
    }

    public static void stop() {
        if (disposable == null || disposable.isDisposed()) {
            return;
        }

        Log.d(TAG, "unsubscribe");
        disposable.dispose();
        disposable = null;
    }
}
