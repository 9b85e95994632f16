package com.elbetec.praxis_app.therapies.models;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.LocalStorage;

import common.ActionContext;
import common.ServiceLocator;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The patient's therapies from the practice, kept on the device as the backend sends them.
 */
public class TherapyFeed {
    private static final String TAG = "therapies:";
    private static final String THERAPIES_FILE = "therapies.xml";

    /** Loads the therapies in the background; the stored ones stay when that fails. */
    public void reload() {
        MyApplication.instance.disposables.add(ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/therapies", "new_access_token",
                        new ActionContext("therapies"))
                .subscribeOn(Schedulers.io())
                .subscribe(context -> {
                    if (context.status == ActionContext.ResultStatus.SUCCESS) {
                        LocalStorage.saveString(THERAPIES_FILE, context.getString("response_raw_data"));
                    } else {
                        Log.e(TAG, "cannot load therapies: " + context.message);
                    }
                }, error -> Log.e(TAG, "error by loading therapies: " + error.getMessage())));
    }

    /** Deletes the therapies kept on the device, e.g. on logout or after a change of practice. */
    public void clean() {
        LocalStorage.delete(THERAPIES_FILE);
    }
}
