package com.elbetec.praxis_app.studies;

import android.util.Log;

import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.LocalStorage;

import common.ActionContext;
import common.ServiceLocator;

import io.reactivex.rxjava3.core.Observable;

import storage.PreferenceStore;

/**
 * The studies the patient takes part in, with their questionnaire forms, kept on the device as the
 * backend sends them.
 */
public class StudiesService {
    private static final String TAG = "ss:";
    private static final String STUDIES_FILE = "studies.json";

    public void clean() {
        LocalStorage.delete(STUDIES_FILE);
    }

    /**
     * Loads all studies with their forms and keeps them on the device. A failed load is emitted as
     * an error and leaves the stored studies and the "studies_sync_required" flag as they are.
     */
    public Observable<String> syncAllForms() {
        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/studies", "new_access_token",
                        new ActionContext("sync_studies"))
                .map(context -> {
                    // A JSON answer counts as success even with an error code, so the code is checked too.
                    if (context.status != ActionContext.ResultStatus.SUCCESS || (int) context.get("code") / 100 != 2) {
                        throw new RuntimeException(context.message);
                    }
                    LocalStorage.saveString(STUDIES_FILE, context.get("json").toString());
                    PreferenceStore.getPreferences().edit().remove("studies_sync_required").apply();
                    Log.d(TAG, "studies stored");
                    return "all forms: synced";
                });
    }
}
