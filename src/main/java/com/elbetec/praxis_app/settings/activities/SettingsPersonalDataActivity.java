/*
 * Builds one form for the account holder's name and mobile number and sends it either as a new
 * account or as an update. onCreate sets the mode once from the from_registration extra and binds
 * the toolbar button to save with the Account the form was filled from. save validates the form
 * and copies the fields into that Account. In registration it also adds the password, e-mail, role
 * and chosen doctor from RegisterDispatcher, then subscribes to the create or update request off
 * the main thread. The result either opens the next screen or shows an error through showMessage.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.core.activities.MainActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.PasswordField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The account holder's name and mobile number. As registration step "personalData" (extra
 * "from_registration") it also asks for a password and creates the account from the values the
 * earlier steps left in RegisterDispatcher, then signs in. Logged in, it edits the account.
 */
public class SettingsPersonalDataActivity extends ToolbarActivity {

    /**
     * frm is built in onCreate and read by save; fromRegistration is also fixed there, so the
     * password field exists exactly when save reads it.
     */
    private Form frm;
    /**
     * Holds the dialog of the running request so that both result callbacks can dismiss it.
     */
    private ProgressDialog progressDialog;
    private boolean fromRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromRegistration = getIntent().getBooleanExtra("from_registration", false);
        // In edit mode this is the lastKnownAccount instance itself, so save writes the form
        // values into it before the update is sent, whatever the request then returns.
        Account account = fromRegistration ? new Account() : ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;

        toolbar.setTitle(Strings.get("personal_data"));
        YToolbarTextButton saveBtn = new YToolbarTextButton(this);
        saveBtn.setCaption(Strings.get(fromRegistration ? "next" : "save"));
        toolbar.addRightButton(saveBtn);
        saveBtn.setOnClickListener(v -> save(account));

        frm = new Form();
        frm.controlset = "whitefields";
        // First and last name carry a NotemptyValidator; the mobile number does not, so it may be
        // left empty.
        frm.addField(new StringField("first_name", account.firstName).setPlaceholder(Strings.get("first_name")).addValidator(new NotemptyValidator()).addValidator(new TrimValidator()))
            .addField(new StringField("last_name", account.lastName).setPlaceholder(Strings.get("last_name")).addValidator(new NotemptyValidator()).addValidator(new TrimValidator()))
            .addField(new StringField("mobile", account.phone).setInputType(InputType.TYPE_CLASS_PHONE).setPlaceholder(Strings.get("mobile")).addValidator(new TrimValidator()));
        if (fromRegistration) {
            // Only registration asks for a password; it gets the same non-empty check as the names
            // plus a LengthValidator with bounds 8 and 200.
            frm.addField(new PasswordField("password", "").setPlaceholder(Strings.get("password"))
                .addValidator(new NotemptyValidator()).addValidator(new TrimValidator()).addValidator(new LengthValidator(8, 200)));
        }

        YLayout scrollLo = new YLayout(new ScrollView(this));
        scrollLo.setFlex(1);
        root.appendChild(scrollLo);
        YLayout formLo = frm.createYlayouts(this);
        formLo.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));
        scrollLo.appendChild(formLo);

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void save(Account account) {
        frm.validate();
        if (!frm.isValid()) {
            showMessage(frm.getFirstErrorString("personalData_"));
            return;
        }
        account.firstName = frm.getValue("first_name");
        account.lastName = frm.getValue("last_name");
        account.phone = frm.getValue("mobile");

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        Observable<ActionContext> request;
        if (fromRegistration) {
            RegisterDispatcher values = RegisterDispatcher.getInstance();
            account.password = frm.getValue("password");
            account.email = (String) values.getValue(NewEmailActivity.SAVED_EMAIL_ADDRESS);
            // The role is overwritten only when an earlier step stored one; otherwise the new
            // Account keeps its own value.
            if (values.getValue("role") != null) {
                account.role = (String) values.getValue("role");
            }
            DoctorShortInfo chosen = (DoctorShortInfo) values.getValue("selected_doctor");
            // Only id, user id, name and praxis id of the chosen doctor are copied into a fresh
            // Doctor; with no choice, account.doctor stays as the new Account has it.
            if (chosen != null) {
                account.doctor = new Doctor();
                account.doctor.ID = chosen.id;
                account.doctor.userID = chosen.user_id;
                account.doctor.name = chosen.name;
                account.doctor.praxis_id = chosen.praxis_id;
            }
            // The e-mail confirmation token that an earlier step stored is sent with the create
            // request.
            request = accountSource.create(account, (String) values.getValue(NewEmailActivity.EMAIL_CONFIRMATION_TOKEN));
        } else {
            request = accountSource.update(account, new ActionContext("update_account"));
        }

        // The dialog is shown before subscribing, and each callback dismisses it first.
        progressDialog = ProgressDialog.show(this, "", Strings.get("progress_dialog_generic_message"));
        disposables.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(result -> {
                progressDialog.dismiss();
                if (result.status != ActionContext.ResultStatus.SUCCESS) {
                    // A message that is a known Strings key is translated; any other text is shown
                    // as it came.
                    showMessage(Strings.has(result.message) ? Strings.get(result.message) : result.message);
                } else if (fromRegistration && Strings.get("patient_kid_model").equals("true")) {
                    // create signed in; the patients are kept apart from the account, so the first one is added next
                    startActivity(new Intent(this, PatientDataInputActivity.class).putExtra(PatientDataInputActivity.EXTRA_ROLE, account.role)
                        .putExtra(PatientDataInputActivity.EXTRA_START_NEXT_ACTIVITY, true));
                } else if (fromRegistration) {
                    // create signed in: MainActivity opens the signed-in screens; the registration screens are dropped.
                    startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    // In edit mode a successful update simply returns to the previous screen.
                    finish();
                }
            }, error -> {
                progressDialog.dismiss();
                showMessage(error.getMessage());
            }));
    }

    /**
     * Validation, server and stream errors all go through this one dialog with the generic error
     * title.
     */
    private void showMessage(String message) {
        new AlertDialog.Builder(this)
            .setTitle(Strings.get("error"))
            .setMessage(message)
            .setPositiveButton(Strings.get("ok"), null)
            .show();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the Yoga tree for the new size and applies it to the views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
