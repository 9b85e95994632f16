/*
 * Event carrying the outcome of a doctor list load; the list constructor treats null as failure
 * and keeps the empty default list.
 */
package com.elbetec.praxis_app.doctors.events;

import com.elbetec.praxis_app.account.model.Doctor;

import java.util.ArrayList;
import java.util.List;

public class DoctorListLoaded {
    public boolean success;
    public List<Doctor> doctorList = new ArrayList<>();

    public DoctorListLoaded(boolean _success) {
        success = _success;
    }

    public DoctorListLoaded(List<Doctor> list) {
        success = false;
        if (list != null) {
            success = true;
            doctorList = list;
        }
    }
}
