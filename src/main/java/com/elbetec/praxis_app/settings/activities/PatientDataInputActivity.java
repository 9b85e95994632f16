/*
 * Lets the user create a new patient for the last known account, or edit one of its patients,
 * through a form that is built in code and then sent to the account service. onCreate picks the
 * fields from the role extra, the app variant string and whether a patient id was passed. In edit
 * mode, loadData fills the fields and starts an insurance lookup. The insurance number field is
 * added when the chosen insurance is non-private and removed when it is private, whether the
 * insurance comes from loadData, a picker result or restored state. The save button validates
 * before saveInput creates or updates remotely. App message events then set the wait flags that
 * decide when the activity finishes or moves on.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.InsuranceFactory;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.RadioControl;
import com.elbetec.praxis_app.form.control.list.InsurancesSource;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.InfoField;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.CustomValidator;
import com.elbetec.praxis_app.form.validator.NotInFutureValidator;
import com.elbetec.praxis_app.form.validator.NotInPastValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.YLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientDataInputActivity extends ToolbarActivity {
    public static final String EXTRA_CHILD_DATA = "extra_children";
    public static final String EXTRA_ROLE = "extra_role";
    /**
     * Still read in onCreate: when true, a newly created patient leads to TabActivity in a cleared
     * task instead of just finishing.
     */
    @Deprecated
    public static final String EXTRA_START_NEXT_ACTIVITY = "start_next_activity";
    private static final String TAG = "pats: details";
    /**
     * Null means the form creates a new patient; non-null, set from EXTRA_CHILD_DATA in onCreate,
     * means saveInput updates this patient and reuses its ID.
     */
    Patient patient;
    public static int FORCE_ADD_PATIENT = 5470;
    public static int FORCE_ADD_INSURANCE_NR = 5471;
    /**
     * Shared between the save paths and the message subscription, so either one can dismiss the
     * dialog that the other opened.
     */
    ProgressDialog progressDialog;
    boolean startNextActivity = false;
    /**
     * Set by the "patient_saved" message; once the later "account_reloaded" message arrives, the
     * activity finishes.
     */
    boolean waitUserUpdated = false;
    /**
     * Set by the "patient_created" message; on "account_reloaded" it either finishes or opens
     * TabActivity, depending on startNextActivity.
     */
    boolean waitUserCreated = false;
    /**
     * Empty when the intent has no EXTRA_ROLE. onCreate may overwrite it with "u0_patient" when
     * the edited patient has a due date, which then changes the relationship saveInput writes.
     */
    String role = "";
    private ScrollView sv;
    private YLayout scrollLayout;
    private Form frm = new Form();
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Holds the latest insurance-list subscription, so a new lookup can drop the old one before it
     * overwrites the caption or inserts fields.
     */
    private Disposable insurancesDisposable;
    /**
     * Set only from the "_true"/"_false" suffix of a picker result in onActivityResult.
     */
    private boolean isPrivate = false;

    /**
     * Adds the insurance number field, plus its hint when the variant is not "kinat", right after
     * the "insurance" field. Callers use it whenever a non-private insurance is selected.
     */
    private void insertInsuranceNumberField() {
        // Patients with relationship "upluse_patient" never get a number field.
        if (patient != null && patient.relationship != null && patient.relationship.equals("upluse_patient")) {
            return;
        }
        Field fld = new StringField("insuranceNumber", "");
                fld.setPlaceholder(Strings.get("input_here"));
        InfoField insNrHintFld = new InfoField("insuranceNumberHint", Strings.get("insurance_number_hint"));
        // The validator returns an error key, or null when the value is valid. Empty input gives
        // "kin_insurance_is_empty" for the "kin" variant and "is_empty" otherwise. The "kinat"
        // variant accepts any non-empty value.
        frm.addFieldAfter(fld.setCaption(Strings.get("insurance_number")).addValidator(new CustomValidator((inputFld, form) -> {
            if (inputFld.value == null || inputFld.value.isEmpty()) {
                if (Strings.get("app_var").equals("kin")) {
                    return "kin_insurance_is_empty";
                }
                return "is_empty";
            } else {
                if (Strings.get("app_var").equals("kinat")) {
                    return null;
                }
                String vn = inputFld.value.toUpperCase();
                // The format is one letter followed by nine digits, and it is checked after
                // upper-casing, so "a123456789" also passes this step.
                if (vn.matches("[A-Z][0-9]{9}")) {
                    Log.i(TAG, "vn: matches");
                    // The letter becomes its two-digit alphabet position, so 'A' gives "01" and
                    // 'Z' gives "26". This makes an 11-digit string whose last digit is the check
                    // digit at index 10.
                    String newStringCalc = String.format(Locale.US, "%02d", vn.charAt(0) - 64) + vn.substring(1);
                    int lqs = 0;
                    // The first ten digits are summed, doubling those at odd indexes and
                    // subtracting 9 from any doubled result above 9. For example, "A123456789"
                    // becomes "01123456789": 0+2+1+4+3+8+5+3+7+7 = 40, and 40 % 10 = 0, which does
                    // not match the check digit 9, so the result is "checksum_failed".
                    for (int i = 0; i < 10; i++) {
                        int zSchlInt = Integer.parseInt("" + newStringCalc.charAt(i));
                        if (i % 2 == 1) {
                            zSchlInt = zSchlInt * 2;
                        }
                        if (zSchlInt > 9) {
                            zSchlInt -= 9;
                        }
                        lqs += zSchlInt;
                    }
                    int zSchl10 = Integer.parseInt("" + newStringCalc.charAt(10));
                    lqs = lqs % 10;
                    if (lqs == zSchl10) {
                        return null;
                    } else {
                        return "checksum_failed";
                    }
                } else {
                    Log.e(TAG, "vn: not matches");
                }
                return "invalid_format";
            }
        })), "insurance");


        // The hint goes directly below the number field, so it can only be added after that field
        // exists.
        if (!(Strings.get("app_var").equals("kinat"))) {
            frm.addFieldAfter(insNrHintFld, "insuranceNumber");
        }
    }

    /**
     * Expects patient to be set. It copies the patient into the fields, formats dates as
     * dd.MM.yyyy, and then resolves the insurance id to a display name asynchronously.
     */
    private void loadData() {
        Log.d(TAG, "load patient " + patient.toString());


        String bdayStr = DateHelper.format(patient.getBirthdayAsDate(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault());
        frm.setValue("firstName", patient.firstName);
        frm.setValue("lastName", patient.lastName);
        frm.setValue("birthday", bdayStr);
        frm.setValue("gender", patient.gender);
        frm.setValue("relationship", patient.relationship);
        // Only patients with a due date have the estimatedBirthday field, which onCreate adds
        // before calling this method.
        if(!patient.dueDate.isEmpty()){
            frm.setValue("estimatedBirthday",
                    DateHelper.format(patient.getDueDateAsDate(), "dd.MM.yyyy"));
        }
        Log.d(TAG, "relationship: " + patient.relationship);

        if ((Strings.get("requiresInsurance").equals("true"))) {
            Log.d("firstPatient", patient.toString());
            // A stored number means the number field is shown right away. Without one, both number
            // fields are removed, and the lookup below may add them back if the insurance turns
            // out to be non-private.
            if (!(patient.insuranceNumber.equals(""))) {

                insertInsuranceNumberField();
                frm.setValue("insuranceNumber", patient.insuranceNumber);
            } else {
                frm.removeField("insuranceNumber");
                frm.removeField("insuranceNumberHint");
            }
            /* -- get insurance caption by insurance id */
            ListField ifld = (ListField) frm.getField("insurance");
            ifld.value = patient.insuranceId;
            frm.setValue("insurance", ifld.value);
            // The caption stays empty until the insurance list arrives, so the picker never shows
            // a name that belongs to another id.
            ifld.valueCaption = "";

            // Before a new insurance lookup starts, the previous one is removed from the
            // composite; remove() also disposes it.
            if (insurancesDisposable != null) {
                disposable.remove(insurancesDisposable);
                if (!insurancesDisposable.isDisposed()) disposable.dispose();
            }
            // The list is observed on the main thread, because the callback changes fields and
            // relayouts the view tree.
            insurancesDisposable = Insurance.getObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(insurances -> {
                Log.d(TAG, "got insurances in patient data. thread: " + Thread.currentThread().getName());
                for (Insurance insurance : insurances) {
                    Log.d("ifldValue", insurance.id + " " + ifld.value);

                    if (insurance.id.equals(ifld.value)) {
                        ifld.valueCaption = insurance.name;
                        Log.d("ifldCaption", ifld.valueCaption);
                        boolean showField = insurance.isPrivate.equals("false");
                        // The field is added here only when no number was stored; with a stored
                        // number it was already inserted above.
                        if (patient.insuranceNumber.equals("") && showField) {
                            insertInsuranceNumberField();
                            // The form changed after the layouts were built, so the child views
                            // are reapplied to show the new field.
                            root.applyToChildren();
                        }
                        break;
                    }

                }
                Log.d("controlIfld", ifld.control.toString());


                // Pushes the resolved caption back into the picker control, if the form has
                // already created it.
                if (ifld.control != null) {
                    ifld.control.setField(ifld);
                }

            }, error -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(PatientDataInputActivity.this);
                builder.setMessage(error.getMessage());
                builder.setPositiveButton(R.string._ok, null);
                builder.show();
            });
            disposable.add(insurancesDisposable);
        }

    }

    /**
     * Rebuilds the form from the JSON that onSaveInstanceState wrote. Each key is written into the
     * field of the same name. Afterwards the insurance caption and the number field are resolved
     * again, because they depend on the asynchronously loaded insurance list.
     */
    private void restoreValuesFromJSon(String jsonstring) {
        try {
            JSONObject json;
            json = new JSONObject(jsonstring);
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Field fld = frm.getField(key);
                if (fld instanceof ListField) {
                    ListField lfld = (ListField) fld;
                    // A multi-select list stores its values as a JSON array string, which is
                    // parsed into a set. A value that cannot be parsed leaves the field as it was,
                    // and the loop continues.
                    if (lfld.isMultiple) {

                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<HashSet<String>>() {
                            }.getType();
                            HashSet<String> values = gson.fromJson(json.getString(key), type);
                            lfld.setValues(values);
                        } catch (Exception e) {
//ignore this exception
                        }
                    } else {
                        frm.setValue(key, json.getString(key));
                    }
                } else {
                    frm.setValue(key, json.getString(key));
                }
            }
            boolean requiresInsurance = Strings.get("requiresInsurance").equals("true");
            /* -- get insurance caption by insurance id */
            String insuranceId = json.optString("insurance", "");
            String insuranceNr = json.optString("insuranceNumber", "");

            // Without a saved insurance id, or when the variant does not require insurance, the
            // number field is not restored.
            if (!insuranceId.isEmpty() && requiresInsurance) {
                ListField ifld = (ListField) frm.getField("insurance");
                ifld.value = insuranceId;
                ifld.valueCaption = "";

                if (insurancesDisposable != null) {
                    disposable.remove(insurancesDisposable);
                    if (!insurancesDisposable.isDisposed()) disposable.dispose();
                }

                insurancesDisposable = Insurance.getObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(insurances -> {
                    Log.d(TAG, "got insurances in patient data. thread: " + Thread.currentThread().getName());
                    for (Insurance insurance : insurances) {
                        Log.d("ifldValue", insurance.id + " " + ifld.value);

                        if (insurance.id.equals(ifld.value)) {
                            ifld.valueCaption = insurance.name;
                            Log.d("ifldCaption", ifld.valueCaption);
                            boolean showField = insurance.isPrivate.equals("false");
                            // Unlike loadData, the field is added for any non-private insurance,
                            // and the saved number is put back even if it is empty.
                            if (showField) {
                                insertInsuranceNumberField();
                                frm.setValue("insuranceNumber", insuranceNr);
                                root.applyToChildren();
                            }
                            break;
                        }

                    }
                    Log.d("controlIfld", ifld.control.toString());


                    if (ifld.control != null) {
                        ifld.control.setField(ifld);
                    }

                }, error -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PatientDataInputActivity.this);
                    builder.setMessage(error.getMessage());
                    builder.setPositiveButton(R.string._ok, null);
                    builder.show();
                });
                disposable.add(insurancesDisposable);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles results from the list picker, which returns the field id, an optional caption
        // and, for lists that allow additions, the updated entries.
        if (requestCode == 1) {
            if (data != null) {
                String fieldID = data.getStringExtra("field");
                Field fld = frm.getField(fieldID);
                if (fld instanceof ListField) {
                    ListField lfld = (ListField) fld;
                    if (data.hasExtra("caption")) {
                        lfld.valueCaption = data.getStringExtra("caption");
                    }

                    if (lfld.canAdd) {
                        String updatedListString = data.getStringExtra("updatedlist");
                        // The entries arrive as one string joined by " [§|§] ", so "A [§|§] B"
                        // becomes the list [A, B].
                        ArrayList<String> updatedList = new ArrayList<>(Arrays.asList(updatedListString.split(" \\[§\\|§\\] ")));
                        lfld.addListSource(new StringsSource(updatedList));
                    }


                }
                if (data.hasExtra("value")) {
                    // Every returned value is read as "<value>_<flag>". For example, "17_true"
                    // stores "17" and marks the insurance as private, which removes both number
                    // fields. "17_false" inserts the number field instead.
                    fld.value = data.getStringExtra("value").split("_")[0];
                    isPrivate = data.getStringExtra("value").split("_")[1].equals("true");
                    Log.d("showField",isPrivate+"");
                    if(!isPrivate)
                        insertInsuranceNumberField();
                    else{
                        frm.removeField("insuranceNumber");
                        frm.removeField("insuranceNumberHint");

                    }
                    root.applyToChildren();
                }
                // Refreshes the control so it shows the new value and caption.
                Control c = fld.control;
                if (c != null) {
                    c.setField(fld);
                }
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setInsets();

        // Both extras are read before any field is built, because the role decides the genders,
        // captions and extra fields.
        startNextActivity = getIntent().getBooleanExtra(EXTRA_START_NEXT_ACTIVITY, false);
        role = getIntent().getStringExtra(EXTRA_ROLE) != null ? getIntent().getStringExtra(EXTRA_ROLE) : "";
        Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;

        toolbar.setTitle(Strings.get("app_name"));
        YToolbarTextButton yb = new YToolbarTextButton(this);
        yb.setCaption(Strings.get("save"));
        toolbar.addRightButton(yb);
        // Saving happens only after full validation; otherwise the first field error, looked up
        // with the "privateDateInput_" prefix, is shown in a dialog.
        yb.setOnClickListener(view -> {

            if (frm != null) {
                frm.validate();
                if (frm.isValid()) {
                    saveInput();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Strings.get("error"));
                    builder.setMessage(frm.getFirstErrorString("privateDateInput_"));
                    builder.setPositiveButton(Strings.get("ok"), (dialog, id) -> dialog.cancel());
                    builder.show();

                }

            }
        });
        sv = new ScrollView(this);
        scrollLayout = new YLayout(sv);
        root.appendChild(scrollLayout);
        scrollLayout.setFlex(1f);
        scrollLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollLayout.setAlignItems(YogaAlign.STRETCH);
        scrollLayout.setOverflow(YogaOverflow.SCROLL);

        /* -- prepare form fields and insert them */
        List<String> genders = new ArrayList<>();
        // The "u0_patient" role offers only "female" and "diverse".
        if (!role.equals("u0_patient")) {
            genders.add("male");
        }
        genders.add("female");
        genders.add("diverse");
        if (!role.equals("u0_patient")) genders.add("misc");

        List<String> relationships = new ArrayList<>();
        boolean hasChildDataSet = getIntent().hasExtra(EXTRA_CHILD_DATA);
        boolean hasUser = false;
        // "patient_relationship" is offered only if no existing patient of the account already has
        // it.
        for (Patient pat: acc.patients) {
            Log.d(TAG, pat.firstName + " " + pat.relationship);
            if (pat.relationship.equals("patient_relationship")) { hasUser = true; break; }
        }
        if (!hasUser) relationships.add("patient_relationship");

        relationships.add("guardian_relationship");
        relationships.add("relative_relationship");

        // The "hap" variant shows an agreement dialog when adding a patient; confirming it stores
        // the "role_agreed" preference.
        if (Strings.get("app_var").equals("hap") && !hasChildDataSet) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PatientDataInputActivity.this);
            builder.setMessage(R.string.hap_role_agreement_description);
            builder.setPositiveButton(R.string._ok, (di, i) -> AccountInfo.getInstance().setPref("role_agreed", true));
            builder.show();
        }

        Field relField = new RadioField("relationship", "").addSource(relationships).setUseValues(true).setCaption(Strings.get("relationship")).addValidator(new NotemptyValidator());

        // Only the "hap" variant shows the relationship choice; other variants get the
        // relationship from the role in saveInput.
        if (Strings.get("app_var").equals("hap")) {
            CaptionField relCapField = new CaptionField("patient_relation_caption");
            frm.addField(relCapField);
            frm.addField(relField);
        }

        CaptionField patCapField = new CaptionField("patient_data");
        CaptionField patCapFieldPregnant = new CaptionField("patient_data_pregnant");
       // The caption and the static InsuranceFactory.patientInsurance flag are both set from the
       // role, before the insurance source is created below.
       if(role.equals("u0_patient")) {
           frm.addField(patCapFieldPregnant);
           InsuranceFactory.patientInsurance = false;

       }
       else {
           frm.addField(patCapField);
                    InsuranceFactory.patientInsurance = true;

       }
        Field firstnmFld = new StringField("firstName", "").addValidator(new NotemptyValidator());
        Field lastnmFld = new StringField("lastName", "").addValidator(new NotemptyValidator());
        NotInFutureValidator futureValidator = new NotInFutureValidator();
        NotInPastValidator pastValidator = new NotInPastValidator();
        Field bdayFld = new DateField("birthday", "").addValidator(new NotemptyValidator()).addValidator(futureValidator);
        frm.addField(firstnmFld).addField(lastnmFld).addField(bdayFld).addField(
                new RadioField("gender", "")
                        .addSource(genders)
                        .setUseValues(true)
                        .setCaption(Strings.get("gender"))
                        .addValidator(new NotemptyValidator())
        );
        // For these roles the name fields start with the account holder's name. The controls are
        // refreshed only if they already exist, since the layouts are created later.
        if (role.equals("myself") || role.equals("u0_patient")) {
            firstnmFld.setValue(acc.firstName);
            lastnmFld.setValue(acc.lastName);
            if (firstnmFld.control != null) {
                firstnmFld.control.setField(firstnmFld);
            }
            if (lastnmFld.control != null) {
                lastnmFld.control.setField(lastnmFld);
            }
        }

        InsurancesSource insurancesSource = new InsurancesSource();
        insurancesSource.refreshSource();
        frm.addField(new ListField("insurance", "", false).addListSource(insurancesSource).setPickerTitle(Strings.get("insurance")).setFilterTitle(Strings.get("insurance_hint")).addValidator(new NotemptyValidator()));
        // Variants that do not require insurance drop the insurance fields completely, so
        // saveInput leaves the patient's insurance values untouched.
        if (!Strings.get("requiresInsurance").equals("true")) {
            frm.removeField("insurance");
            frm.removeField("insuranceNumber");
        }
        // The due date defaults to today and must not be in the past. Only "u0_patient" gets it
        // here, but edit mode can add it below.
        Field calculatedBirthday_due = new DateField("estimatedBirthday", DateHelper.format(new Date(), "dd.MM.yyyy", Locale.US, TimeZone.getDefault())).addValidator(new NotemptyValidator()).addValidator(pastValidator);

        if(role.equals("u0_patient"))
        frm.addField(calculatedBirthday_due);
        try {
            // EXTRA_CHILD_DATA holds the id of the patient to edit. If no patient matches,
            // loadData throws and the catch below finishes the activity.
            if (hasChildDataSet) {

                if (getIntent().getBooleanExtra("update_insurance_required", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PatientDataInputActivity.this);
                    builder.setTitle(Strings.get("insurance_update"));
                    builder.setMessage(Strings.get("insurance_update_alert"));
                    builder.setPositiveButton(R.string._ok, null);
                    builder.show();
                }

                patient = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.getPatientById(getIntent().getStringExtra(EXTRA_CHILD_DATA));

                // A patient with a due date gets the pregnancy layout: the swapped caption, a
                // gender choice without "male" and "misc", and the due date field. Role is set to
                // "u0_patient" when the due date field is added here, so saveInput keeps that
                // relationship.
                if(patient!=null&&!patient.dueDate.isEmpty()){
                    InsuranceFactory.patientInsurance = false;
                    if(frm.hasField("patient_data")) {
                        frm.removeField("patient_data");
                        frm.addFieldBefore(patCapFieldPregnant, "firstName");
                    }
                    frm.removeField("gender");
                    List<String> gendersPregnant = new ArrayList<>();
                    gendersPregnant.add("female");
                    gendersPregnant.add("diverse");

                    // The gender field was removed above, so it is inserted again after "birthday"
                    // to keep its position.
                    frm.addFieldAfter(new RadioField("gender", "")
                                    .addSource(gendersPregnant)
                                    .setUseValues(true)
                                    .setCaption(Strings.get("gender"))
                                    .addValidator(new NotemptyValidator()),
                            "birthday");

                        if(!frm.hasField("estimatedBirthday")){
                            frm.addField(calculatedBirthday_due);
                            role="u0_patient";
                        }
                }
                loadData();
                // When the edited patient itself holds "patient_relationship", that option is put
                // back, because the earlier check excluded it.
                if (hasUser && (patient.relationship.equals("patient_relationship"))) {
                    relationships.clear();
                    relationships.add("patient_relationship");
                    relationships.add("guardian_relationship");
                    relationships.add("relative_relationship");
                }
            }
        } catch (Exception e) {
            finish();
        }

        // Fields must all be added before this call; later additions need root.applyToChildren()
        // to appear.
        YLayout form_layouts = frm.createYlayouts(this);
        scrollLayout.appendChild(form_layouts);
        // Save results arrive as app messages. The "patient" messages record what was saved or
        // show an error. "account_reloaded" ends the flow, because only then does the account hold
        // the new data.
        Disposable disp = ServiceLocator.getInstance().get(AppMessageService.class).getSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(m -> {
            AppMessageEvent ame = (AppMessageEvent) m;

            if (ame.type.equals("patient")) {
                if (ame.message.equals("patient_saved")) { waitUserUpdated = true; }
                if (ame.message.equals("patient_created")) { waitUserCreated = true; }

                if (ame.message.equals("cannot_save_patient")) {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(PatientDataInputActivity.this);
                    builder.setMessage(ame.description);
                    builder.setPositiveButton(R.string._ok, null);
                    builder.show();
                }
            }

            if (ame.type.equals("account") && ame.message.equals("account_reloaded")) {
                // Result code 322 is set before finishing, so the caller receives it whether this
                // was an update or a creation.
                setResult(322, new Intent());
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                if (waitUserUpdated) finish();
                if (waitUserCreated) {
                    if (startNextActivity) {
                        Intent i = new Intent(this, TabActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        finish();
                    }
                }
            }
        });
        disposable.add(disp);
        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // In the "hap" variant, choosing the "myself" relationship fills in the account holder's
        // name again. This works only after the relationship control has been created.
        if (Strings.get("app_var").equals("hap")) {
            RadioControl rc = (RadioControl) relField.control;
            rc.changedFieldsObservable.doOnNext(v -> {
                String vString = (String) v;
                if (vString.equals(getString(R.string.relationship_myself))) {
                    firstnmFld.setValue(acc.firstName);
                    lastnmFld.setValue(acc.lastName);
                    if (firstnmFld.control != null) {
                        firstnmFld.control.setField(firstnmFld);
                    }
                    if (lastnmFld.control != null) {
                        lastnmFld.control.setField(lastnmFld);
                    }
                }

            }).subscribe();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the insurance lookups and the message subscription, so their callbacks do not
        // touch the form after it is destroyed.
        disposable.clear();
    }

    @Override
    protected void onFirstLayoutPass(int windowWidth, int windowHeight) {
        super.onFirstLayoutPass(windowWidth, windowHeight);
        // The Yoga layout is computed for the window size before the views are positioned.
        root.calculateLayout(windowWidth, windowHeight);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int windowWidth, int windowHeight) {
        super.onLayoutChange(windowWidth, windowHeight);
        root.calculateLayout(windowWidth, windowHeight);
        root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            String jsonString = savedInstanceState.getString("saved_form_data");
            restoreValuesFromJSon(jsonString);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Form values are stored as one JSON string, which restoreValuesFromJSon reads back after
        // recreation.
        if (frm != null) {
            HashMap<String, String> map = frm.getValues();
            outState.putString("saved_form_data", new JSONObject(map).toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a new Patient from the form values. When a patient is being edited, it asks for
     * confirmation and then updates; otherwise it creates the patient remotely. Completion is
     * reported through app messages and account reloads.
     */
    protected void saveInput() {
        Patient p = new Patient();


        p.firstName = frm.getValue("firstName");
        p.lastName = frm.getValue("lastName");
        // The birthday is parsed in the same dd.MM.yyyy pattern and default time zone that
        // loadData used to format it.
        p.setBirthDayAsDate(DateHelper.parse(frm.getValue("birthday"), "dd.MM.yyyy", Locale.US, TimeZone.getDefault()));
        p.gender = frm.getValue("gender");
        // Relationships are chosen by role first. For example, "Jugendlicher/Erwachsener" stores
        // "Jugendlicher", and "u0_patient" stores "U0Beratung-Schwangere". Only other roles take
        // the value from the relationship field, if it has one.
        if(role.equals("Jugendlicher/Erwachsener"))
            p.relationship= "Jugendlicher";
        else if(role.equals("U0-Beratung/Schwangere")||role.equals("u0_patient"))
            p.relationship= "U0Beratung-Schwangere";
        else if (frm.getValue("relationship") != null) p.relationship = frm.getValue("relationship");

        if (Strings.get("requiresInsurance").equals("true")) {

            p.insuranceId = frm.getValue("insurance");
            p.insuranceNumber = frm.getValue("insuranceNumber");
            // A private insurance has no number field, so a null value is stored as an empty
            // string.
            if (p.insuranceNumber == null) p.insuranceNumber = "";
        }

        String dueBdate=frm.getValue("estimatedBirthday");
        if (dueBdate != null && !dueBdate.isEmpty()) p.dueDate = dueBdate;


        if (patient != null) {
                Log.d(TAG, "update patient");
            AlertDialog.Builder builder = new AlertDialog.Builder(PatientDataInputActivity.this);
            // Patients with these relationships only get an information dialog; nothing is saved
            // for them.
            if (patient.relationship.equals("upluse_patient") || patient.relationship.equals("upluse_kid")) {
                builder.setMessage(R.string.upluse_userdata_edit);
                builder.setPositiveButton(R.string._ok, null);
            } else {
                builder.setMessage(Strings.get("verify_changes_will_drop_verification_state_patient_android"));
                builder.setNegativeButton(Strings.get("no"), (DialogInterface dialog, int id) -> {
                    dialog.cancel();
                });
                // The update runs only after the user confirms the warning about the verification
                // state. The copied ID makes the call target the existing patient.
                builder.setPositiveButton(Strings.get("yes"), (DialogInterface dialog, int id) -> {
                    progressDialog = ProgressDialogHelper.show(PatientDataInputActivity.this, Strings.get("progress_saveChild_text"));
                    p.ID = patient.ID;
                    ActionContext ac = new ActionContext("update_patient");

                    Disposable d = ServiceLocator.getInstance().get(AccountSource.class).updatePatient(p, ac).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(actionContext -> {
                                ActionContext ctx = (ActionContext) actionContext;
                                progressDialog.dismiss();
                                // On an ERROR status the "cannot_save_patient" event is posted,
                                // and the message subscription also reacts to it. "patient_saved"
                                // leads to finishing once the account reloads.
                                if (ctx.status == ActionContext.ResultStatus.ERROR) {
                                    ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("cannot_save_patient").type("patient").desc(ctx.message));
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(PatientDataInputActivity.this);
                                    builder1.setMessage(Strings.get(ctx.message));
                                    builder1.setPositiveButton(R.string._ok, null);
                                    builder1.show();
                                } else {
                                    ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("patient_saved").type("patient"));
                                }
                            }, e -> {
                                progressDialog.dismiss();
                                AlertDialog.Builder builderSubmit = new AlertDialog.Builder(PatientDataInputActivity.this);
                                builderSubmit.setMessage(Strings.get(e.getLocalizedMessage()));
                                builderSubmit.setPositiveButton(R.string._ok, null);
                                builderSubmit.show();
                                Log.e(TAG, "error on updating patient: " + e.getMessage());
                            }, () -> {
                                progressDialog.dismiss();
                            });
                    disposables.add(d);
                    dialog.cancel();
                });
            }
            builder.show();
        } else {
            Log.d(TAG, "create new patient");

            progressDialog = ProgressDialogHelper.show(PatientDataInputActivity.this, Strings.get("progress_saveChild_text"));
            // Creation waits for the remote result on the main thread. A SUCCESS status continues
            // with the first account emission, which then triggers reload(). Any other status
            // shows its message and ends with an empty stream.
            Disposable d = p.createRemotely().observeOn(AndroidSchedulers.mainThread()).flatMap(actionContext -> {
                ActionContext ctx = (ActionContext) actionContext;
                progressDialog.dismiss();
                // Only SUCCESS goes on to the account subject. Any other status shows the message,
                // and the chain continues with Observable.empty().
                if (ctx.status == ActionContext.ResultStatus.SUCCESS) {
                    return ServiceLocator.getInstance().get(AccountSource.class).getSubject().take(1L);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(PatientDataInputActivity.this);
                builder.setMessage(Strings.get(ctx.message));
                builder.setPositiveButton(R.string._ok, null);
                builder.show();
                return Observable.empty();
            }).subscribe(account -> {
                ServiceLocator.getInstance().get(AccountSource.class).reload();
            }, e -> {
                progressDialog.dismiss();
                AlertDialog.Builder builderSubmit = new AlertDialog.Builder(PatientDataInputActivity.this);
                builderSubmit.setMessage(Strings.get(e.getLocalizedMessage()));
                builderSubmit.setPositiveButton(R.string._ok, null);
                builderSubmit.show();
                Log.e(TAG, "error on creating new patient: " + e.getMessage());
            }, () -> {
                progressDialog.dismiss();
            });
            disposables.add(d);
        }
        // The current date, formatted in UTC, is stored as soon as saveInput runs, before the
        // confirmation dialog or any remote result.
        String nowStr = DateHelper.format(new Date(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
        SharedPreferences shared = PreferenceStore.getPreferences();
        shared.edit().putString("insurance_data_update_last_mod", nowStr).apply();

    }
}
