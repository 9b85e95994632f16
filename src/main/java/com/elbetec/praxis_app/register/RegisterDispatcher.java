/*
 * Drives a configurable registration flow: the ordered step list is read from the
 * "registration_steps" string, and each step name is mapped to the Intent of the screen that
 * handles it. Callers start with activityForFirstStep and hand the "current_step" extra back to
 * activityForNextStep to advance. A single shared instance also holds a key-value map where steps
 * can leave data for later steps until clear resets it.
 */
package com.elbetec.praxis_app.register;

import common.Strings;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.settings.activities.NewEmailActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorGroupsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RegisterDispatcher {
    private static final String TAG = "RegisterDispatcher";
    /**
     * Values collected across steps. The map lives as long as the singleton, so earlier values
     * remain until clear is called.
     */
    private Map<String, Object> data;

    private RegisterDispatcher() {
        data = new HashMap<>();
    }

    public static RegisterDispatcher getInstance() {
        return RegisterDispatcher.InstanceHolder.instance;
    }

    /**
     * Example: with steps [email, role, personalData] and current "role", this returns
     * "personalData". A name that is not in the list gives index -1 + 1 = 0, which is the first
     * step. The last step has no successor, and get throws for it.
     */
    private String nextStep(String current) {
        ArrayList<String> steps = getAllSteps();
        return steps.get(steps.indexOf(current) + 1);
    }

    public Intent activityForFirstStep(Context parent) {
        // At least one step must be configured, because index 0 is read without a check.
        ArrayList<String> steps = getAllSteps();
        return activityForStep(parent, steps.get(0));
    }

    public Intent activityForNextStep(Context context, String current) {
        String next = nextStep(current);
        return activityForStep(context, next);
    }

    public Intent activityForStep(Context context, String step) {
        Intent intent = null;
        // An unknown step name matches no case, so intent stays null and null is returned.
        switch (step) {
            case "email":
                intent = new Intent(context, NewEmailActivity.class);
                break;
            case "role":
                intent = new Intent(context, ChooseRoleActivity.class);
                break;
            case "personalData":
                intent = new Intent(context, SettingsPersonalDataActivity.class);
                intent.putExtra("from_registration", true);
                break;
            case "doctor":
                intent = new Intent(context, SettingsDoctorActivity.class);
                // The doctor screen is given an empty group value.
                intent.putExtra("GRUPPE", "");
                break;
            case "doctorGroup":
                intent = new Intent(context, SettingsDoctorGroupsActivity.class);
                break;
        }
        if (intent != null) {
            // Each Intent is tagged with its own step name, so the started screen can later ask
            // for the step after it.
            intent.putExtra("current_step", step);
        }
        return intent;
    }

    public void clear() {
        // The map is replaced, not emptied.
        data = new HashMap<>();
    }

    public ArrayList<String> getAllSteps() {
        ArrayList<String> result = new ArrayList<>();
        String strings = Strings.get("registration_steps");
        if (strings != null) {
            // Whitespace of any length separates names, so "email  role" gives [email, role]. A
            // leading space would produce an empty first name.
            result.addAll(Arrays.asList(strings.split("\\s+")));
        }
        Log.d("reg:", "got registration steps: " + result);
        return result;
    }

    public Object getValue(String key) {
        return this.data.get(key);
    }

    public void setValue(String key, Object value) {
        data.put(key, value);
    }

    private static class InstanceHolder {
        public static final RegisterDispatcher instance = new RegisterDispatcher();
    }
}
