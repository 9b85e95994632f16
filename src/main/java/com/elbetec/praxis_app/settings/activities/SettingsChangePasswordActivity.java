/*
 * Plays two roles: as a ServiceListItem it adds a change-password entry to the security section of
 * a settings list and opens this activity on click, and as a ToolbarActivity it shows old and new
 * password fields, a change button and a forgotten-password link. On submit the new password is
 * first checked by AccountSource.validatePassword and, only on success, sent with the old one to
 * the AccountSource from the ServiceLocator. Both requests run on an IO thread and the result is
 * shown on the main thread in a dialog. A failure message of invalid_grant_message logs the user
 * out.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.PasswordResetActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.PasswordField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SettingsChangePasswordActivity extends ToolbarActivity implements ServiceListItem {

    public static final String CONFIRM = "confirm";
    /**
     * OLD and NEW serve both as form field names and as the string keys for the field
     * placeholders.
     */
    public static final String OLD = "old_password";
    public static final String NEW = "new_password";

    /**
     * Name of the spacer field that puts 20 units of space between the two password fields.
     */
    private final String SPACE = "space";

    private Form frm = new Form();
    private ScrollView scrollView;

    /**
     * Holds the dialog opened on submit so the subscriber can dismiss it when a result arrives.
     */
    private ProgressDialog progress;
    /**
     * A field so the click listener and subscriber share it; its busy flag guards against a second
     * submission while one is running.
     */
    private GreenButton changeButton;

    public SettingsChangePasswordActivity() {
        super();
    }

    /**
     * Called when this class acts as a list item; the entry's classname is this class's own name.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> infos = new ArrayList<>();

        ListInfo i = new ListInfo();
        i.icon = "\ue897";
        i.name = "change_password";
        i.group = "section_security";
        i.classname = getClass().getName();
        infos.add(i);

        return infos;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Strings.get("app_name"));

        scrollView = new ScrollView(this);
        YLayout rv = new YLayout(scrollView);
        root.appendChild(rv);
        rv.setFlex(1);
        rv.setFlexDirection(YogaFlexDirection.COLUMN);
        rv.setAlignItems(YogaAlign.STRETCH);
        rv.setOverflow(YogaOverflow.SCROLL);

        // The old password only has to be non-empty; the new one must also pass TrimValidator and
        // LengthValidator(8, 200), all checked locally before any network call.
        frm.addField(
                new PasswordField(OLD, "")
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .setCaption("")
                        .setPlaceholder(Strings.get(OLD))
                        .addValidator(new NotemptyValidator())
        ).addField(new SpacerField(SPACE, 20)
        ).addField(
                new PasswordField(NEW, "")
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .setCaption("")
                        .setPlaceholder(Strings.get(NEW))
                        .addValidator(new NotemptyValidator())
                        .addValidator(new TrimValidator())
                        .addValidator(new LengthValidator(8,200))
        );

        frm.controlset = "whitefields";

        YLayout y = frm.createYlayouts(this);
        y.view.setId(R.id.change_password_form);
        y.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(36));
        rv.appendChild(y);

        changeButton = new GreenButton(this);
        changeButton.setCaption(Strings.get("change_password"), false);
        changeButton.setId(R.id.change_password_button);
        // The button and link are appended inside the form's layout y, so they share its vertical
        // padding and scroll with the fields.
        YLayout v = changeButton.getLayout();
        y.appendChild(v);
        v.setAlignSelf(YogaAlign.CENTER);
        v.setWidthPercent(100);
        v.setMaxWidth(LayoutDimens.dp(360));
        v.setHeight(LayoutDimens.dp(46));
        v.setMargin(YogaEdge.TOP, LayoutDimens.dp(20));

        changeButton.setOnClickListener(view -> {

            // Taps are ignored while a submission runs; busy is cleared only when the subscription
            // emits a result.
            if (changeButton.isBusy()) return;
            frm.validate();
            if (frm.isValid()) {
                changeButton.setBusy(true);

                progress = ProgressDialogHelper.show(this, Strings.get("progress_dialog_generic_message"));
                // flatMap moves on to changePassword only when validation reports SUCCESS;
                // otherwise it forwards the failed ActionContext unchanged so the subscriber shows
                // its message.
                Disposable d = AccountSource.validatePassword(frm.getValue("new_password"))
                    .subscribeOn(Schedulers.io())
                    .flatMap( (ac) -> {
                         if ( ac.status == ActionContext.ResultStatus.SUCCESS) {

                             AccountSource a = ServiceLocator.getInstance().get(AccountSource.class);
                             // The new password is passed first and the old one second.
                             return a.changePassword(frm.getValue("new_password"), frm.getValue("old_password"));
                         } else {
                             return Observable.just(ac);
                         }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ac -> {

                        // Runs on the main thread because of observeOn, so dismissing the dialog
                        // and touching the button is allowed here.
                        ProgressDialogHelper.dismiss(progress);
                        changeButton.setBusy(false);

                        String message = "";
                        DialogInterface.OnClickListener handler = null;
                        // On success the dialog's OK finishes the screen; on failure handler stays
                        // null so OK only closes the dialog and the user can try again.
                        if (ac.status == ActionContext.ResultStatus.SUCCESS) {

                            message = Strings.get("saved_successfully");
                            handler = (dialogInterface, i) -> {
                                finish();
                            };
                        } else {
                            // ac.message is a string key: it is localised for the dialog and, when
                            // it equals invalid_grant_message, triggers a logout before the dialog
                            // is shown.
                            message = Strings.get(ac.message);
                            if (ac.message.equals("invalid_grant_message")) {
                                Utils.logOut(this);
                            }
                            handler = null;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setTitle(Strings.get("change_password"));
                        builder.setMessage(message);
                        builder.setPositiveButton(Strings.get("ok"), handler);
                        builder.show();
                    });
                // The subscription is kept in the inherited disposables container instead of being
                // dropped.
                disposables.add(d);
            } else {
                Log.d("ToolbarActivity", "form is not valid");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(Strings.get("change_password"));
                // The prefix "change_password_" is passed to getFirstErrorString, which supplies
                // the message for the first failing field.
                builder.setMessage(frm.getFirstErrorString("change_password_"));
                builder.setPositiveButton(Strings.get("ok"), (dialogInterface, i) -> {
                    dialogInterface.cancel();
                });
                builder.show();
            }
        });

        CaptionLayout forgotPassword = new CaptionLayout(this);
        forgotPassword.setCaption(Strings.get("password_forgotten"), false);
        forgotPassword.setId(R.id.change_password_forgotten);
        forgotPassword.applyCaptionStyles("label.darkColored.centered");
        v = forgotPassword.getLayout();
        y.appendChild(v);
        v.setAlignSelf(YogaAlign.CENTER);
        v.setWidthPercent(100);
        v.setMaxWidth(LayoutDimens.dp(360));
        v.setHeight(LayoutDimens.dp(40));
        v.setMargin(YogaEdge.TOP, LayoutDimens.dp(5));

        forgotPassword.setOnClickListener( view -> {
            // Opens the password reset flow on top of this screen, which stays in the back stack.
            startActivity(new Intent(this, PasswordResetActivity.class));
        });

        attachLayoutListeners();
        attachLayoutListeners();
        this.addContentView(root.view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    public void onItemClick(Fragment fg, ListInfo i) {
        // Starts a new instance from the fragment's host activity, since the list-item instance is
        // not running as a screen.
        fg.startActivity(new Intent(fg.getActivity(), SettingsChangePasswordActivity.class));
    }

    @Override
    public void onItemLongClick(Fragment fg, ListInfo i) {

    }

    /**
     * Reruns the Yoga layout for the new size so the form and buttons fit after any change in
     * dimensions.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
