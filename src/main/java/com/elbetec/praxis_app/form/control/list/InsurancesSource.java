package com.elbetec.praxis_app.form.control.list;

import com.elbetec.praxis_app.account.model.Insurance;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

/**
 * The insurances of the backend (InsuranceFactory), each as the entry "<id>_<isPrivate>|<name>":
 * the picker hands back the id and whether the insurance is private.
 */
public class InsurancesSource extends ListSource {
    private ArrayList<String> entries = new ArrayList<>();

    public InsurancesSource() {
        // Not serializable, so the picker gets this class's name and runs load() itself.
        serializable = false;
        splitSeparator = "|";
    }

    /** Starts loading the insurances, so that they are there when the picker opens. */
    public void refreshSource() {
        // Errors are dropped and the previous entries stay; getData is empty until the first load
        // completes.
        load().subscribe(loaded -> entries = loaded, error -> { });
    }

    @Override
    public ArrayList<String> getData() {
        return entries;
    }

    @Override
    public Observable<ArrayList<String>> load() {
        return Insurance.getObservable().map(InsurancesSource::entries);
    }

    private static ArrayList<String> entries(List<Insurance> insurances) {
        ArrayList<String> entries = new ArrayList<>();
        for (Insurance insurance : insurances) {
            // Id 7, private, name "AOK" gives "7_true|AOK": the picker's value is "7_true", its
            // caption "AOK". A "|" inside the name stays in the caption, since the split is at the
            // first one.
            entries.add(insurance.id + "_" + insurance.isPrivate + "|" + insurance.name);
        }
        return entries;
    }
}
