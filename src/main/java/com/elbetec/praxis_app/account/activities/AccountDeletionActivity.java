/*
 * Shows a password form and a delete button. After validation and a confirmation dialog, the
 * button asks the backend to delete the account; on success it clears local app data and restarts
 * at LaunchActivityII. Each click flows through confirmDelete, onClickType, deleteAccount,
 * clearOnSuccess and onDeleteResult, with the request on an I/O thread and the UI work on the main
 * thread. progressDialog is opened by onClickType and closed by the result or error handler. Form
 * values survive recreation by being saved as JSON in onSaveInstanceState and restored key by key.
 */
package com.elbetec.praxis_app.account.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.layout.LayoutComponent;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDeletionActivity extends ToolbarActivity {

    private Form frm;
    /**
     * Set only on the confirm path, so it is non-null whenever onDeleteResult runs; onDeleteError
     * still checks for null because an error can come before any confirmation.
     */
    ProgressDialog progressDialog;
    /**
     * Field key of the single form field; it is also the key read back from the saved JSON.
     */
    private final String PASSWORD = "password";

    /**
     * Returns the confirmation dialog's click stream when the form is valid. Otherwise it shows
     * the first validation error and returns an empty source, so this click ends quietly while the
     * button subscription stays active.
     */
    private ObservableSource confirmDelete(LayoutComponent dummy){
        frm.validate();

        if (frm.isValid()) {
            DialogHelper dialogHelper = new DialogHelper(
                    this,
                    Strings.get("account_delete_title"),
                    Strings.get("account_delete_confirm"),
                    Strings.get("delete"),
                    Strings.get("cancel"));
            return dialogHelper.getObservable();
        }else{
            Log.d("ToolbarActivity", "frm is not valid");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Strings.get("error"));
            builder.setMessage(frm.getFirstErrorString(""));

            builder.setPositiveButton(Strings.get("ok"), (dialog, which) -> dialog.cancel());

            builder.show();
            return Observable.empty();
        }
    }

    /**
     * Only an OK click continues the chain, carrying the entered password. Cancel yields an empty
     * source and nothing further runs.
     */
    private ObservableSource onClickType(DialogHelper.ClickType clickType)
    {
        if (clickType == DialogHelper.ClickType.OK) {
            progressDialog = ProgressDialog.show(this, "", Strings.get("progress_del_account_text"));
            return Observable.just(frm.getField(PASSWORD).getValue());
        }
        else{
            return Observable.empty();
        }
    }

    /**
     * Runs on the I/O scheduler chosen just before it in the chain, so the request stays off the
     * main thread.
     */
    private static ObservableSource deleteAccount(String pw)
    {
        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        return accountSource.delete(pw);
    }

    /**
     * Runs on the I/O thread before the result reaches the UI. Together with onDeleteResult, which
     * clears only when the status was not already SUCCESS, local data is cleared once for any
     * result that ends as a success.
     */
    private static void clearOnSuccess(ActionContext result)
    {
        if (result.status == ActionContext.ResultStatus.SUCCESS) {
            MyApplication.instance.clear();
        }
    }

    private void onDeleteResult(ActionContext result)
    {
        progressDialog.dismiss();

        // "code" must be present as an Integer, or unboxing throws. Any 2xx code, for example 204,
        // marks the result as a success even when the request reported otherwise; local data is
        // cleared here if the original status was not already a success.
        int code = (Integer) result.get("code");
        if ((code >= 200) && (code <= 299)) {
            if (result.status != ActionContext.ResultStatus.SUCCESS) {
                MyApplication.instance.clear();
            }
            result.status = ActionContext.ResultStatus.SUCCESS;
        }

        if (result.status == ActionContext.ResultStatus.SUCCESS) {
            Intent intent = new Intent(this, LaunchActivityII.class);
            // Starts the launch screen as the root of a new task and removes the existing back
            // stack, so Back cannot return to screens of the deleted account.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else {
            // For example, a result with code 403 and a non-success status lands here and shows
            // the backend's message.
            Log.e("acc:", result.message + " type: " + result.status);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(result.message);
            builder.setNegativeButton(Strings.get("ok"), null);
            builder.show();
        }
    }

    private void loginClickHandler(GreenButton btn){
        // The order matters: validate, confirm, then call the backend on the Schedulers.io()
        // scheduler, clear local data, and show the result on AndroidSchedulers.mainThread(). The subscription is added
        // to disposables so it ends with the activity.
        Disposable disposable = btn.onClick()
                .flatMap((layoutComponent) -> confirmDelete((LayoutComponent)layoutComponent))
                .flatMap((clickType) -> onClickType((DialogHelper.ClickType)clickType))
                .observeOn(Schedulers.io())
                .flatMap((obj) -> deleteAccount((String)obj))
                .doOnNext((result) -> clearOnSuccess((ActionContext)result))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> onDeleteResult((ActionContext) result),
                        (error) -> onDeleteError(btn, (Throwable) error));
        disposables.add(disposable);
    }

    /**
     * An error terminates the Rx chain, so the button would stop responding unless it is
     * subscribed again.
     */
    private void onDeleteError(GreenButton btn, Throwable error)
    {
        Log.e("acc:", "account deletion failed", error);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Strings.get("error"));
        builder.setNegativeButton(Strings.get("ok"), null);
        builder.show();
        // Re-subscribes the button so the user can retry. This adds a fresh disposable to
        // disposables.
        loginClickHandler(btn);
    }

    /**
     * Restores saved values onto fields of the same key; for example {"password":"x"} sets the
     * password field. A JSONException stops the loop, so any later keys are not restored.
     */
    private void restoreValuesFromJSon(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Field field = frm.getField(key);
                if (field instanceof ListField)
                {
                    ListField listField = (ListField) field;
                    // A multi-select list field stores its values as a JSON array string, which
                    // Gson turns back into a set. A parse failure is ignored and leaves the field
                    // unchanged.
                    if (listField.isMultiple) {
                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<HashSet<String>>() {}.getType();
                            HashSet<String> hashSet = gson.fromJson(jsonObject.getString(key), type);
                            listField.setValues(hashSet);
                        }
                        catch (Exception e) {
                        }
                        // Skips the plain string assignment below, which would overwrite the set
                        // just restored.
                        continue;
                    }
                }
                frm.setValue(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the form has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ScrollView scrlView = new ScrollView(this);
        YLayout scrlLo = new YLayout(scrlView);
        root.appendChild(scrlLo);

        YLayout contentYLayout = new YLayout(this);
        contentYLayout.setPadding(YogaEdge.TOP, LayoutDimens.dpToPx(30));
        contentYLayout.setPadding(YogaEdge.BOTTOM, LayoutDimens.dpToPx(20));
        contentYLayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(10));

        scrlLo.appendChild(contentYLayout);

        TextLayout tv1 = new TextLayout(this);
        tv1.setText2(Strings.get("account_deletion_intro"));
        tv1.applyStyles("label.colored");
        tv1.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(20));
        tv1.setMargin(YogaEdge.BOTTOM, LayoutDimens.dpToPx(30));

        contentYLayout.appendChild(tv1);

        frm = new Form();
        frm.controlset = "whitefields";
        // A single password field that is masked while typing. NotemptyValidator makes validate()
        // fail on empty input, which confirmDelete reports through its error dialog.
        frm.addField(new StringField(PASSWORD, "")
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .setCaption("")
                .setPlaceholder(Strings.get("enter_password"))
                .addValidator(new NotemptyValidator())
                .addValidator(new TrimValidator())
                );

        YLayout frmLO = frm.createYlayouts(this);
        frmLO.setWidthPercent(100);
        // The form stretches to full width but caps at 360 dp and stays centered on wide screens;
        // the button below uses the same limits so the two line up.
        frmLO.setMaxWidth(LayoutDimens.dpToPx(360));
        frmLO.setAlignSelf(YogaAlign.CENTER);
        frmLO.setPadding(YogaEdge.TOP, LayoutDimens.defaultSpacing());
        frmLO.setPadding(YogaEdge.BOTTOM, LayoutDimens.dpToPx(10));
        contentYLayout.appendChild(frmLO);

        GreenButton btn = new GreenButton(this);
        btn.setCaption(Strings.get("delete_registration"), false);
        // Wires the click chain before the button is added to the layout; taps are handled only
        // through this subscription.
        this.loginClickHandler(btn);

        YLayout deleteButton = btn.getLayout();
        deleteButton.setAlignSelf(YogaAlign.CENTER);
        deleteButton.setWidthPercent(100);
        deleteButton.setMaxWidth(LayoutDimens.dpToPx(360));
        deleteButton.setHeight(LayoutDimens.dpToPx(46));

        contentYLayout.appendChild(deleteButton);

        attachLayoutListeners();

        this.addContentView(root.view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Reads the JSON string that onSaveInstanceState stored under the same key. This runs
            // after onCreate, so frm already exists.
            String formDataJsonString = savedInstanceState.getString("saved_form_data");
            restoreValuesFromJSon(formDataJsonString);

        }

    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Guards against a save that happens before onCreate has built the form.
        if (frm != null) {
            HashMap formData = frm.getValues();
            String jsonString = new JSONObject(formData).toString();
            outState.putString("saved_form_data", jsonString);
        }
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Computes the root layout for the given size and applies it to the views; onLayoutChange
     * repeats this whenever the size changes.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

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
