package com.elbetec.praxis_app.account.model;

import com.elbetec.praxis_app.account.InsuranceFactory;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;

/**
 * Plain insurance record; id, isPrivate and name start as null.
 */
public class Insurance {
    public String id;
    /** "true" or "false", as the backend sends it */
    public String isPrivate;
    public String name;

    /** The cached insurance list, loaded from the backend when needed. */
    public static Observable<List<Insurance>> getObservable() {
        // Every call goes through the one shared InsuranceFactory instance; this class keeps no
        // list itself.
        return InsuranceFactory.getInstance().getInsurances();
    }
}
