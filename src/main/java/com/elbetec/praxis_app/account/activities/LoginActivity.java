/*
 * Shows an e-mail and password form with a login button, both centred and capped at 360dp wide,
 * inside a scroll view. Pressing the button validates the form, shows a busy indicator and
 * subscribes to AccountSource.login. The result comes back on the main thread. Success posts an
 * "account"-type "logged_in" message and starts TabActivity as a fresh task. Failure shows the
 * server's error description or the result message. The subscription goes into the activity's
 * disposables.
 */
package com.elbetec.praxis_app.account.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.ui.GreenButton;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import json.JsonBody;

/**
 * Login of an existing account on this device: e-mail and password, then AccountSource.login
 * fetches the token and the account, and the app opens its tabs.
 */
public class LoginActivity extends ToolbarActivity {

    /**
     * Field keys; frm.getValue reads the entered text by these names.
     */
    private static final String MAIL = "mail";
    private static final String PASSWORD = "password";

    private Form frm;

    // not logged in yet, so there is no session to renew
    @Override
    protected void handle401Error(AppMessageEvent err) {
        // Only logs, so a 401 during login falls through to the normal failure branch of login's
        // subscriber.
        Log.d("ToolbarActivity", "Do nothing");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        toolbar.setTitle(Strings.get("login"));

        // The content sits in a ScrollView, so it stays reachable when it is taller than the
        // visible area.
        ScrollView sv = new ScrollView(this);
        YLayout svLayout = new YLayout(sv);
        root.appendChild(svLayout);

        YLayout content = new YLayout(this);
        content.setPadding(YogaEdge.TOP, LayoutDimens.dp(30));
        content.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(20));
        content.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(10));
        svLayout.appendChild(content);

        frm = new Form();
        frm.controlset = "whitefields";
        // The caption is left empty, so the placeholder is the only label; the same holds for the
        // password field.
        frm.addField(new StringField(MAIL, "")
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .setCaption("")
                .setPlaceholder(Strings.get("email_address"))
                .addValidator(new NotemptyValidator())
                .addValidator(new TrimValidator())
                .addValidator(new EmailValidator()));
        frm.addField(new StringField(PASSWORD, "")
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .setCaption("")
                .setPlaceholder(Strings.get("enter_password"))
                .addValidator(new NotemptyValidator()));

        // Full width up to 360dp and centred. The login button below uses the same limits, so both
        // line up on wide screens.
        YLayout form = frm.createYlayouts(this);
        form.setWidthPercent(100);
        form.setMaxWidth(LayoutDimens.dp(360));
        form.setAlignSelf(YogaAlign.CENTER);
        form.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        content.appendChild(form);

        GreenButton loginButton = new GreenButton(this);
        loginButton.setCaption(Strings.get("login"), false);
        loginButton.setOnClickListener(v -> login());
        YLayout loginLayout = loginButton.getLayout();
        loginLayout.setAlignSelf(YogaAlign.CENTER);
        loginLayout.setWidthPercent(100);
        loginLayout.setMaxWidth(LayoutDimens.dp(360));
        loginLayout.setHeight(LayoutDimens.dp(46));
        content.appendChild(loginLayout);

        attachLayoutListeners();

        this.addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void login() {
        // validate has to run before isValid. The first failing field's message is then shown, and
        // nothing is sent.
        frm.validate();
        if (!frm.isValid()) {
            showAlert("error", frm.getFirstErrorString(""));
            return;
        }
        // Each of the three paths below (success, failure result, error) calls hideBusy, so the
        // indicator never stays up.
        showBusy();
        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        // observeOn moves the callbacks to the main thread, because they touch dialogs and start
        // activities.
        disposables.add(accountSource.login(frm.getValue(MAIL), frm.getValue(PASSWORD))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    hideBusy();
                    if (result.status == ActionContext.ResultStatus.SUCCESS) {
                        // The "logged_in" message is posted before TabActivity starts, so
                        // listeners learn of the login first.
                        ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("logged_in").type("account"));
                        Intent intent = new Intent(this, TabActivity.class);
                        // NEW_TASK | CLEAR_TASK throws away this and every earlier activity, so
                        // Back from the tabs does not return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // the oauth server says why it refused, e.g. a wrong password
                        JsonBody json = result.get("json");
                        // Falls back to result.message when the result has no JSON body or the
                        // body gives no description.
                        String reason = json == null ? null : json.get("error_description").asString();
                        showAlert("error", reason != null ? reason : result.message);
                    }
                }, error -> {
                    hideBusy();
                    // Errors in the stream (as opposed to failure results) show the throwable's
                    // message.
                    showAlert("error", error.getMessage());
                }));
    }

    /**
     * Both layout callbacks recompute root's Yoga layout for the new size and apply it.
     */
    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
