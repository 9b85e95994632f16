/*
 * Shows a hint, one e-mail field filled with the last known account's address, and a send button.
 * Sending validates the field and posts client_id and the trimmed address to the password-reset
 * endpoint on the IO scheduler. The result is handled on the main thread: success confirms the
 * address in a dialog whose OK closes the page, failure shows an error. The Yoga layout under root
 * is recomputed on the first layout pass and on every size change.
 */
package com.elbetec.praxis_app.account.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.ui.GreenButton;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import network.RequestHeaders;

/**
 * "Password forgotten": asks the backend to mail a link for a new password to the address (the
 * account's, unless the user types another).
 */
public class PasswordResetActivity extends ToolbarActivity {

    /**
     * Created with the activity, so onCreate and send work on the same form and field values.
     */
    private final Form frm = new Form();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("password_forgotten"));

        // Flex 1 lets the scroll view take the height left in root below the toolbar.
        YLayout scroll = new YLayout(new ScrollView(this));
        scroll.setFlex(1);
        root.appendChild(scroll);
        YLayout content = new YLayout(this);
        content.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));
        scroll.appendChild(content);

        TextLayout hint = new TextLayout(this);
        hint.setText2(Strings.get("password_reset_hint"));
        hint.applyStyles("label.colored");
        hint.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        hint.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(20));
        content.appendChild(hint);

        frm.controlset = "whitefields";
        // Pre-filled from lastKnownAccount; the user can overwrite it with another address.
        frm.addField(new StringField("email", ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.email)
                .setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT)
                .setPlaceholder(Strings.get("email_address"))
                .addValidator(new NotemptyValidator()).addValidator(new TrimValidator()).addValidator(new EmailValidator()));
        content.appendChild(frm.createYlayouts(this));

        GreenButton sendBtn = new GreenButton(this);
        sendBtn.setCaption(Strings.get("password_reset_send"), false);
        sendBtn.setOnClickListener(v -> send());
        YLayout btnLo = sendBtn.getLayout();
        btnLo.setHeight(LayoutDimens.dp(46));
        btnLo.setMargin(YogaEdge.ALL, LayoutDimens.dp(16));
        content.appendChild(btnLo);

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void send() {
        frm.validate();
        if (!frm.isValid()) {
            showAlert(Strings.get("error"), frm.getFirstErrorString(""));
            return;
        }
        ActionContext context = new ActionContext("password_reset").put("request", new RequestHeaders()
                .addHeader("client_id", Strings.get("client_id")).addHeader("email", frm.getValue("email").trim()));
        // Each of the three paths below calls hideBusy, so the indicator never stays up.
        showBusy(null, Strings.get("progress_dialog_generic_message"));
        // subscribeOn(io) keeps the request off the main thread, and observeOn brings the result
        // back for the dialogs.
        disposables.add(ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequest("POST", "patient_api/v2/patients/password_reset", null, context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    hideBusy();
                    if (result.status == ActionContext.ResultStatus.SUCCESS) {
                        // Only OK finishes the activity. Dismissing the dialog another way leaves
                        // the page open, so the user can send again.
                        new AlertDialog.Builder(this).setMessage(Strings.format("password_reset_sent", new String[]{frm.getValue("email").trim()}))
                                .setPositiveButton(Strings.get("ok"), (dialog, which) -> finish()).show();
                    } else {
                        // A failure result shows its message and keeps the form for another try.
                        showAlert(Strings.get("error"), result.message);
                    }
                }, error -> {
                    hideBusy();
                    showAlert(Strings.get("error"), error.getMessage());
                }));
    }

    /**
     * Both layout callbacks recompute root's Yoga layout for the new size and apply it.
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
