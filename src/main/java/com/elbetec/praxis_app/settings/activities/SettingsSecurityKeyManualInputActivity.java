/*
 * Shows a hint, a one-field form for the security key and an import button, and hands a valid key
 * to KeystoreService. The button runs validation and then either calls importKey or shows the
 * form's first error. importKey shows a busy indicator, runs the keystore call on the io scheduler
 * and handles success and failure on the main thread. frm and importKey are protected, so a
 * subclass can fill the field and import without the button.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The security key typed in: the keystore takes it when it opens the private key on the server
 * (result code 1), a wrong key is refused with a message.
 */
public class SettingsSecurityKeyManualInputActivity extends ToolbarActivity {

    /**
     * Created with the activity and filled in onCreate, so a subclass can set its value once
     * super.onCreate has run.
     */
    protected final Form frm = new Form();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("security_key"));

        YLayout scroll = new YLayout(new ScrollView(this));
        scroll.setFlex(1);
        root.appendChild(scroll);
        YLayout content = new YLayout(this);
        content.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));
        scroll.appendChild(content);

        TextLayout hint = new TextLayout(this);
        hint.setText2(Strings.get("security_key_input_hint"));
        hint.applyStyles("label.colored");
        hint.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        hint.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(20));
        content.appendChild(hint);

        frm.controlset = "whitefields";
        // The form only checks that the key is not empty; whether the key is accepted is left to
        // the keystore.
        frm.addField(new StringField("security_key", "").setPlaceholder(Strings.get("security_key")).addValidator(new NotemptyValidator()));
        content.appendChild(frm.createYlayouts(this));

        GreenButton importBtn = new GreenButton(this);
        importBtn.setCaption(Strings.get("security_key_import"), false);
        importBtn.setOnClickListener(v -> {
            // validate has to run before isValid and getFirstErrorString see the field state.
            frm.validate();
            if (frm.isValid()) {
                importKey(frm.getValue("security_key"));
            } else {
                showAlert(Strings.get("error"), frm.getFirstErrorString(""));
            }
        });
        YLayout btnLo = importBtn.getLayout();
        btnLo.setHeight(LayoutDimens.dp(46));
        // The 16 dp margin on every edge keeps the button off the sides, in line with the hint's
        // 16 dp horizontal margin.
        btnLo.setMargin(YogaEdge.ALL, LayoutDimens.dp(16));
        content.appendChild(btnLo);

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Hands the key text to the keystore; it closes the screen with result code 1 when taken. */
    protected void importKey(String text) {
        showBusy(null, Strings.get("progress_dialog_generic_message"));
        disposables.add(ServiceLocator.getInstance().get(KeystoreService.class).importKey(text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The busy indicator is hidden on both paths, before the screen closes or the
                    // alert appears.
                    hideBusy();
                    setResult(1);
                    finish();
                }, error -> {
                    hideBusy();
                    // The error's message goes through Strings.get as a key before it is shown.
                    new AlertDialog.Builder(this).setTitle(Strings.get("error")).setMessage(Strings.get(error.getMessage()))
                            .setPositiveButton(Strings.get("ok"), null).show();
                }));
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
