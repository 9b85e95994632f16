package com.elbetec.praxis_app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class Utils {
    private static final String TAG = "utils:";

    /**
     * Puts every string resource of the app into the default translation table, keyed by its
     * resource name, so the texts are there before the translation files are loaded.
     */
    public static void loadTranslationsFromStringResources(Context context) {
        Map<String, String> texts = new HashMap<>();
        for (Field field : R.string.class.getFields()) {
            try {
                texts.put(field.getName(), context.getString(field.getInt(null)));
            } catch (Exception e) {
                Log.w(TAG, "cannot read string " + field.getName() + ": " + e.getMessage());
            }
        }
        e4.TranslationManager.getInstance().setTranslations("", texts, context);
    }

    public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * The backend writes some JSON columns as Ruby hashes ({"a"=>"b", "c"=>nil}); this turns them
     * into JSON.
     */
    public static String cleanupJSONString(String json) {
        return json.replace("=>", ":").replaceAll(":\\s*nil\\b", ":null");
    }

    /**
     * Writes the German umlauts and ß out (ä -> ae, ß -> ss); for a file name every other character
     * that is no letter, digit, '.', '-' or '_' becomes '_'.
     */
    public static String normalizeGermanString(String text, boolean forFileName) {
        String result = text.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae")
                .replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss");
        return forFileName ? result.replaceAll("[^A-Za-z0-9._-]", "_") : result;
    }

    /**
     * Creates an object by its class name, which may be given relative to the app's package
     * (e.g. "lzd.schlaf.LogbookFactory"). A class that cannot be created throws an unchecked
     * exception.
     */
    public static Object newInstance(String className) {
        try {
            Class<?> cls;
            try {
                cls = Class.forName(className);
            } catch (ClassNotFoundException e) {
                cls = Class.forName("com.elbetec.praxis_app." + className);
            }
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }

    /**
     * Signs the user out: clears every stored account and app data off the main thread, then opens
     * the start screen as a new task, so Back cannot return to the signed-in screens.
     */
    public static void logOut(Activity activity) {
        Completable.fromAction(MyApplication.instance::clear)
                .subscribeOn(Schedulers.io())
                .doOnError(e -> Log.e(TAG, "clear failed", e))
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> activity.startActivity(new Intent(activity, LaunchActivityII.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)));
    }

    /** Opens the address in the browser, from the context of the view. */
    public static void openWebsite(View view, String url) {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The name of the current thread, for log lines. */
    public static String currentThreadName() {
        return Thread.currentThread().getName();
    }
}
