package com.elbetec.praxis_app.therapies.models;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import common.ActionContext;
import common.ServiceLocator;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import xml.XmlResponse;

/**
 * The patient's therapies from the practice, kept on the device as the backend sends them
 * (GET patient_api/v1/therapies: therapies/therapy elements).
 */
public class TherapyFeed {
    private static final String TAG = "therapies:";
    private static final String THERAPIES_FILE = "therapies.xml";

    /** The therapies: the stored ones first, then each change. */
    public final BehaviorSubject<List<Therapy>> subject = BehaviorSubject.createDefault(stored());

    /** Loads the therapies in the background; the stored ones stay when that fails. */
    public void reload() {
        // The subscription is held by the application, not by a screen, so a reload runs on after
        // the screen that started it closes.
        MyApplication.instance.disposables.add(ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/therapies", "new_access_token",
                        new ActionContext("therapies"))
                .subscribeOn(Schedulers.io())
                .subscribe(context -> {
                    if (context.status == ActionContext.ResultStatus.SUCCESS) {
                        // The raw answer is stored and then parsed again from the file, so what is
                        // emitted is exactly what is kept. An answer that fails to parse emits
                        // only the therapies read before the failure, possibly none.
                        LocalStorage.saveString(THERAPIES_FILE, context.getString("response_raw_data"));
                        subject.onNext(stored());
                    } else {
                        Log.e(TAG, "cannot load therapies: " + context.message);
                    }
                }, error -> Log.e(TAG, "error by loading therapies: " + error.getMessage())));
    }

    /** The stored therapy with the id as "therapy", or an error when there is none. */
    public Observable<ActionContext> getTherapy(String id) {
        return Observable.fromCallable(() -> {
            // Searches the therapies current at subscription, not those current when getTherapy
            // was called.
            for (Therapy therapy : subject.getValue()) {
                if (therapy.id.equals(id)) {
                    return new ActionContext("therapy", ActionContext.ResultStatus.SUCCESS).put("therapy", therapy);
                }
            }
            // A missing therapy comes as an item with ERROR status, not as an error of the stream.
            return new ActionContext("therapy_not_found", ActionContext.ResultStatus.ERROR);
        });
    }

    /** Deletes the therapy on the backend (DELETE patient_api/v1/therapies/<id>), then here. */
    public Observable<ActionContext> deleteTherapy(String id) {
        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("DELETE", "patient_api/v1/therapies/" + id, "new_access_token",
                        new ActionContext("therapy_delete"))
                .subscribeOn(Schedulers.io())
                .doOnNext(context -> {
                    if (context.status == ActionContext.ResultStatus.SUCCESS) {
                        // A copy is changed, so the list emitted before stays unchanged for those
                        // holding it.
                        List<Therapy> therapies = new ArrayList<>(subject.getValue());
                        therapies.removeIf(therapy -> therapy.id.equals(id));
                        subject.onNext(therapies);
                        // The removal shows at once; the reload then brings the backend's list.
                        reload();
                    }
                });
    }

    /** Deletes the therapies kept on the device, e.g. on logout or after a change of practice. */
    public void clean() {
        LocalStorage.delete(THERAPIES_FILE);
        // Emits an empty list so subscribers clear what they show.
        subject.onNext(new ArrayList<>());
    }

    private static List<Therapy> stored() {
        List<Therapy> therapies = new ArrayList<>();
        try {
            if (LocalStorage.fileExists(THERAPIES_FILE)) {
                for (XmlResponse item : XmlResponse.parse(LocalStorage.readString(THERAPIES_FILE)).getChildren("therapy")) {
                    therapies.add(Therapy.parse(item));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the stored therapies: " + e.getMessage());
        }
        return therapies;
    }
}
