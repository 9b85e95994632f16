/*
 * Screen for viewing and changing the account email address, also offered as an entry in a
 * settings list through ServiceListItem. onCreate builds a Yoga layout tree of labels, two forms
 * and several buttons. It then subscribes to the account stream combined with a local trigger
 * subject, and each emission runs bindAccountLayout, which shows or hides parts of the tree based
 * on the pending email, the verification state and the emailSent flag. The button handlers run
 * requests on the io scheduler, report results in dialogs on the main thread, and push the trigger
 * so the layout is rebound. Two handlers allow at most one request per ten minutes, using
 * timestamps kept in PreferenceStore.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.PasswordField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.Utils;

import network.ReachabilityService;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import static de.elbetec.libs.layout.LayoutDimens.dp;

public class SettingsChangeMailActivity extends ToolbarActivity implements ServiceListItem {
    /**
     * Preference key holding the epoch-millisecond time of the last successful instruction-email
     * send, read by the send button's ten-minute limit.
     */
    public static String CONFIRM_EMAIL_SENT_LMD = "pa_ce_ls";
    /**
     * Preference key holding the epoch-millisecond time of the last successful change-email
     * request, read by the change button's ten-minute limit.
     */
    public static String CHANGE_EMAIL_REQUEST_SENT_LMD = "pa_ceq_lq";
    protected static final String TAG = "che:";

    /**
     * Intent extra key whose int value becomes requestCode in onCreate; the default -1 means the
     * screen was not opened in forced mode.
     */
    public static String FORCE_CONFIRM_EMAIL_REQUEST = "force_confirm_email";
    /**
     * Preference flag: while true, onCreate hides the toolbar's up navigation, and onAccVerified
     * resets it to false once the account is verified.
     */
    public static String HARD_FORCE_CONFIRM_EMAIL = "hard_force_confirm_email";

    /**
     * Serves both as the password field's name in the form and as the string key for its
     * placeholder.
     */
    public static String CURRENT_PASSWORD = "current_password";

    /**
     * Compared with the requestCode taken from the intent extra; when equal, verification makes
     * the screen return FORCE_CONFIRM_EMAIL_RESULT_CODE and finish.
     */
    public static int FORCE_CONFIRM_EMAIL_REQUEST_CODE = 5472;
    public static int FORCE_CONFIRM_EMAIL_RESULT_CODE = 322;

    private ProgressDialog progressDialog;
    /**
     * Holds the account-binding subscription created in onCreate and is disposed in onDestroy.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Pushed after any state change so combineLatest emits again and bindAccountLayout redraws
     * with the latest account; as a PublishSubject it does not replay past values.
     */
    private PublishSubject<Boolean> trigger = PublishSubject.create();

    /**
     * Stays null until the first bindAccountLayout call and then holds account.email, so the
     * one-time initialisation in that method runs only while it is null.
     */
    private String originalEmail = null;
    /**
     * Address inserted into the status texts: the pending email if there is one, otherwise the
     * current email, and after a change request the newly entered address.
     */
    private String displayedEmail = null;
    /**
     * Selects the layout branch in bindAccountLayout; set from the account on first bind, set true
     * after a send or change request, and false by the "no code" button.
     */
    private boolean emailSent = false;

    private boolean currentConfirmed = false;
    private boolean newConfirmed = false;

    private String currentConfirmedEmail = "";
    private String shouldBeConfirmedEmail = "";

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo item) {
        // Opens this screen without the FORCE_CONFIRM_EMAIL_REQUEST extra, so it runs in normal
        // mode.
        fragment.startActivity(new Intent(fragment.getActivity(), SettingsChangeMailActivity.class));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo item) {

    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> infos = new ArrayList<>();

        ListInfo lInfo = new ListInfo();
        lInfo.icon = "\ue0be";
        lInfo.name = "change_email_menuitem";
        lInfo.group = "section_security";
        lInfo.classname = this.getClass().getName();
        infos.add(lInfo);

        return infos;
    }

    /**
     * Static binder called on the main thread for each combined emission. It first resets the
     * optional parts to hidden, then reveals them by state: the pending label and discard button
     * when a different pending address exists, and the form, change button and "no code" caption
     * when emailSent is true. For example, an unverified account with email a@x and pending b@x on
     * first bind sets emailSent true and displayedEmail b@x, prefills the form with b@x, shows the
     * pending label and discard button, and takes the unverified branch.
     */
    public static void bindAccountLayout(SettingsChangeMailActivity activity, Form form, TextLayout currentEmailLabel, YLayout formTwoLayout, YLayout discardLayout, YLayout captionLayout, TextLayout pendingEmailLabel, TextLayout blankLabel, TextLayout verifiedLabel, YLayout formLayout, YLayout changeLayout, int requestCode, GreenButton changeButton, TextLayout confirmLabel, YLayout sendLayout, Account account) {
        Log.d(TAG, "got account in SettingsChangeMailActivity, email_confirmed: " + account.isConfirmed + ", verified: " + account.isVerified + ", pendingEmail: " + account.pendingEmail);
        // One-time initialisation. Later emissions skip it, so changes to emailSent or
        // displayedEmail made by the button handlers are not overwritten by account updates.
        if(activity.originalEmail == null) {
            activity.emailSent = account.pendingEmail != null && !account.pendingEmail.equals("");
            activity.displayedEmail = account.pendingEmail;
            // Falls back to the confirmed address when no pending change exists, whether the
            // pending value is null or empty.
            if(activity.displayedEmail == null || activity.displayedEmail.equals("")) {
                activity.displayedEmail = account.email;
            }

            // Prefills the new-email field with the pending address; when no pending change exists
            // this writes the null or empty pending value.
            if(!account.isVerified) {
                form.setValue("email", account.pendingEmail);
            }
        }

        // Set after the check above, which marks initialisation as done for all later emissions.
        activity.originalEmail = account.email;
        currentEmailLabel.setText2(Strings.get("current_email") + ":\n" + account.email);

        // The code form is hidden here on every bind and no other branch shows it again.
        formTwoLayout.setDisplay(YogaDisplay.NONE);
        discardLayout.setDisplay(YogaDisplay.NONE);
        captionLayout.setDisplay(YogaDisplay.NONE);
        pendingEmailLabel.setDisplay(YogaDisplay.NONE);
        // A pending address equal to the current one is treated as having no pending change, so
        // the discard option stays hidden.
        if(account.pendingEmail != null && !account.pendingEmail.isEmpty() && !account.email.equals(account.pendingEmail)) {
            pendingEmailLabel.setText2(Strings.get("pending_email") + ":\n" + account.pendingEmail);
            pendingEmailLabel.setDisplay(YogaDisplay.FLEX);
            discardLayout.setDisplay(YogaDisplay.FLEX);
        }

        // The form layout and change button are only switched to FLEX here and never back to NONE
        // in this method, so they stay visible after emailSent later becomes false.
        if(activity.emailSent) {
            captionLayout.setDisplay(YogaDisplay.FLEX);
            blankLabel.setText2("");
            verifiedLabel.setText2("");
            formLayout.setDisplay(YogaDisplay.FLEX);
            changeLayout.setDisplay(YogaDisplay.FLEX);

            if(account.isVerified) {
                // Verified accounts get the verified texts, and in forced mode the screen also
                // finishes.
                activity.onAccVerified(account, requestCode, blankLabel, verifiedLabel, changeButton, confirmLabel, sendLayout);

            } else {
                blankLabel.setText2("");
                verifiedLabel.setText2(Strings.format("email_addr_text", new String[]{activity.displayedEmail}));
                changeButton.setCaption(Strings.get("change_email"));
                // The send-instruction button is shown again in case an earlier bind hid it
                // through onAccVerified.
                sendLayout.setDisplay(YogaDisplay.FLEX);
            }
        } else if(account.isVerified) {
            activity.onAccVerified(account, requestCode, blankLabel, verifiedLabel, changeButton, confirmLabel, sendLayout);
        }
        // Marks the texts changed so the next layout pass measures them again; refreshLayout then
        // recalculates using the current root size.
        blankLabel.dirty();
        verifiedLabel.dirty();
        currentEmailLabel.dirty();
        activity.refreshLayout();
    }

    /**
     * Handles a verified account. It clears the hard-force flag so the next launch shows up
     * navigation again. In forced mode it sets the result code and calls finish, but the label
     * updates below still run.
     */
    private void onAccVerified(Account account, int requestCode, TextLayout blankLabel, TextLayout verifiedLabel, GreenButton changeButton, TextLayout confirmLabel, YLayout sendLayout) {
        PreferenceStore.getPreferences().edit().putBoolean(HARD_FORCE_CONFIRM_EMAIL, false).apply();
        if(requestCode == FORCE_CONFIRM_EMAIL_REQUEST_CODE) {
            Intent resultIntent = new Intent();
            setResult(FORCE_CONFIRM_EMAIL_RESULT_CODE, resultIntent);
            finish();
        }
        // The forced variant adds a request to restart the app.
        blankLabel.setText2(requestCode==FORCE_CONFIRM_EMAIL_REQUEST_CODE?"Die E-Mail-Adresse " + account.email + " ist erfolgreich verifiziert. Bitte starten Sie die App erneut.":"Die E-Mail-Adresse " + account.email + " ist erfolgreich verifiziert.");
        verifiedLabel.setText2(Strings.format("email_addr_verified_text", new String[]{displayedEmail}));
        changeButton.setCaption(Strings.get("change_verified_email"));
        confirmLabel.setDisplay(YogaDisplay.NONE);
        sendLayout.setDisplay(YogaDisplay.NONE);
    }

    private void refreshLayout() {
        // Reruns the Yoga calculation and apply for the current root view size, because display
        // changes made in bindAccountLayout take effect only after a new pass.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }

    @Override
    protected void onDestroy() {
        // Only the account-binding subscription is disposed here; the click handlers add theirs to
        // disposables.
        super.onDestroy();
            Log.d(TAG, "disposing...");
        disposable.dispose();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Strings.get("app_name"));

        // In the hard-forced case the user cannot navigate up and must complete verification.
        if(PreferenceStore.getPreferences().getBoolean(HARD_FORCE_CONFIRM_EMAIL, false)) {
            toolbar.setDisplayHomeAsUpEnabled(false);
        }

        // Stays -1 unless the caller supplied the force extra; it is captured by the binding
        // lambda and passed to onAccVerified.
        int requestCode = getIntent().getIntExtra(FORCE_CONFIRM_EMAIL_REQUEST, -1);

        YLayout bgLayout = new YLayout(this);
        root.appendChild(bgLayout);
        // Makes this empty layout focusable and gives it focus, so that it rather than a form
        // field holds focus when the screen opens.
        bgLayout.view.setFocusable(true);
        bgLayout.view.setFocusableInTouchMode(true);
        bgLayout.view.requestFocus();

        ScrollView scrollView = new ScrollView(this);
        // The scrolling column is a sibling of bgLayout under root and takes the remaining space
        // through flex 1.
        YLayout layout = new YLayout(scrollView);
        root.appendChild(layout);
        layout.setFlex(1);
        layout.setFlexDirection(YogaFlexDirection.COLUMN);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setPadding(YogaEdge.HORIZONTAL, dp(16));
        layout.setOverflow(YogaOverflow.SCROLL);

        YLayout content = new YLayout(this);
        layout.appendChild(content);
        content.setAlignItems(YogaAlign.STRETCH);
        content.setAlignSelf(YogaAlign.CENTER);
        content.setWidthPercent(100);
        // Content stretches to full width up to 360dp and is centred on wider screens.
        content.setMaxWidth(dp(360));
        content.setPadding(YogaEdge.VERTICAL, dp(36));

        TextLayout emailStatusLabel = new TextLayout(this);
        content.appendChild(emailStatusLabel);
        emailStatusLabel.applyStyles("label.bold.black");
        emailStatusLabel.setText2(Strings.get("email_status").toUpperCase());
        emailStatusLabel.setMargin(YogaEdge.BOTTOM, dp(10));

        TextLayout currentEmailLabel = new TextLayout(this);
        content.appendChild(currentEmailLabel);
        currentEmailLabel.applyStyles("label");
        currentEmailLabel.setText2(Strings.get("current_email"));
        currentEmailLabel.setMargin(YogaEdge.BOTTOM, dp(10));

        TextLayout pendingEmailLabel = new TextLayout(this);
        content.appendChild(pendingEmailLabel);
        pendingEmailLabel.applyStyles("label.red");
        pendingEmailLabel.setText2(Strings.get("pending_email"));
        pendingEmailLabel.setMargin(YogaEdge.BOTTOM, dp(8));
        // Hidden at first; bindAccountLayout shows it only when a different pending address
        // exists.
        pendingEmailLabel.setDisplay(YogaDisplay.NONE);

        GreenButton discardChangeButton = new GreenButton(this);
        discardChangeButton.setCaption(Strings.get("discard_change_email"));
        YLayout discardLayout = new YLayout(discardChangeButton);
        discardLayout.setMargin(YogaEdge.BOTTOM, dp(12));
        content.appendChild(discardLayout);

        // Asks for confirmation, then discards the pending change on the server. Success finishes
        // the screen; a server error shows its code and message, and a stream error shows the
        // exception message.
        discardChangeButton.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(Strings.get("discard_change_email") + "?");
            alertDialog.setMessage(Strings.get("discard_change_email_message"));
            alertDialog.setPositiveButton(Strings.get("yes"), (dialog, which) -> {
                Disposable disposable = Account.discardPendingEmailChange()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(res -> {
                            if(res.status == ActionContext.ResultStatus.ERROR) {
                                // Assumes an ERROR result carries an integer "code" entry.
                                int errorCode = (int)res.get("code");
                                AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
                                alertDialog1.setTitle(Strings.get("error"));
                                alertDialog1.setMessage(errorCode + ": " + res.message);
                                alertDialog1.setPositiveButton(Strings.get("ok"), null);
                                alertDialog1.show();

                            } else {
                                finish();
                            }
                        }, ex -> {
                            AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
                            alertDialog1.setTitle(Strings.get("error"));
                            alertDialog1.setMessage(ex.getMessage());
                            alertDialog1.setPositiveButton(Strings.get("ok"), null);
                            alertDialog1.show();
                        });
                this.disposables.add(disposable);

            });
            alertDialog.setNegativeButton(Strings.get("no"), null);
            alertDialog.show();
        });

        TextLayout confirmLabel = new TextLayout(this);
        content.appendChild(confirmLabel);
        confirmLabel.applyStyles("label.red");
        confirmLabel.setText2(Strings.get("email_confirm_instruction"));
        confirmLabel.setMargin(YogaEdge.BOTTOM, dp(8));

        GreenButton sendEmailButton = new GreenButton(this);
        sendEmailButton.setCaption(Strings.get("send_instruction_email"));
        YLayout sendEmailLayout = new YLayout(sendEmailButton);
        content.appendChild(sendEmailLayout);
        // Resends the confirmation link to the pending address if there is one, otherwise to the
        // current address, after a connectivity check.
        sendEmailButton.setOnClickListener(v -> {
            long last = PreferenceStore.getPreferences().getLong(CONFIRM_EMAIL_SENT_LMD, 0);
            long now = new Date().getTime();
            // Ten-minute limit (10 * 60 * 1000 = 600000 ms). A send five minutes after the last
            // one gives a difference of 300000, below the limit, so the dialog appears and no
            // request is made. A stored value of 0 means nothing was sent yet.
            if (last > 0 && (now - last) < 10 * 60 * 1000) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(Strings.get("email_link_confirm_too_soon"));
                alertDialog.setPositiveButton(Strings.get("ok"), (arg0, arg1) -> arg0.cancel());

                alertDialog.show();
                return;
            }

            Disposable disposable = ServiceLocator.getInstance().get(AccountSource.class)
                    .getLastReadyAccount()
                    .subscribeOn(Schedulers.io())
                    .flatMap(account -> {
                        ReachabilityService reachability = ServiceLocator.getInstance().get(ReachabilityService.class);
                        // Only the first connectivity status is checked; when offline the thrown
                        // exception ends the chain in the error handler below, which shows its
                        // message.
                        return reachability.observeStatus()
                                .take(1L)
                                .map(status -> {
                                    if(!status.isConnected()) {
                                        throw new RuntimeException(Strings.get("error_no_internet_connection"));
                                    }
                                    return account;
                                });
                    })
                    .flatMap(account -> account.sendInstructionTo(account.pendingEmail == null || account.pendingEmail.isEmpty()?account.email:account.pendingEmail))
                    .map(res -> {
                        // Asks the account source to reload so the account stream can emit fresh
                        // state after the send.
                        ServiceLocator.getInstance().get(AccountSource.class).reload();
                        return res;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(res -> {
                        Log.d(TAG, "in subscribe");
                        // No progress dialog is opened in this handler, so this only closes one
                        // left over from a change request.
                        if (progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                        if (res.status == ActionContext.ResultStatus.ERROR) {
                            alertDialog.setTitle(Strings.get("error"));
                            // Here the server message is treated as a string key and translated,
                            // unlike in the change handler.
                            alertDialog.setMessage(Strings.get(res.message));
                            if(res.message.equals("invalid_grant_message")) {
                                // An invalid-grant error logs the user out after the dialog is
                                // built.
                                Utils.logOut(this);
                            }
                        } else {
                            alertDialog.setMessage(Strings.get("confirmation_link_sent"));
                            // The timestamp is stored only on success, so failed attempts do not
                            // start the ten-minute wait.
                            PreferenceStore.getPreferences().edit().putLong(CONFIRM_EMAIL_SENT_LMD, new Date().getTime()).apply();
                            emailSent = true;
                            // Switches the layout into the sent state on the next bind.
                            trigger.onNext(true);
                        }

                        alertDialog.setPositiveButton(Strings.get("ok"), (arg0, arg1) -> {arg0.cancel();});
                        alertDialog.show();
                    }, ex -> {
                        if (progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(Strings.get("error"));
                        alertDialog.setMessage(ex.getMessage());
                        alertDialog.setPositiveButton(Strings.get("ok"), (arg0, arg1) -> arg0.cancel());
                        alertDialog.show();
                    });
            disposables.add(disposable);
        });

        // Holds the verification success text or an empty string, set by bindAccountLayout and
        // onAccVerified.
        TextLayout blankLabel = new TextLayout(this);
        content.appendChild(blankLabel);
        blankLabel.setText2(" ");
        blankLabel.applyStyles("label.colored");
        blankLabel.setMargin(YogaEdge.BOTTOM, dp(10));

        YLayout hlBarLayout = new YLayout(this);
        hlBarLayout.setWidthPercent(100);
        hlBarLayout.setHeight(dp(1));
        hlBarLayout.applyStyles(".darkHlBar");
        hlBarLayout.setMargin(YogaEdge.VERTICAL, dp(12));
        content.appendChild(hlBarLayout);

        TextLayout verifiedLabel = new TextLayout(this);
        verifiedLabel.setText2(Strings.get("email_addr_verified_text"));
        content.appendChild(verifiedLabel);
        verifiedLabel.applyStyles("label");
        verifiedLabel.setMargin(YogaEdge.VERTICAL, dp(10));

        // New-email field, trimmed before sending, and the current password, which must be
        // non-empty and 6 to 200 characters after trimming.
        Form form = new Form();
        form.controlset = "whitefields";
        form
        .addField(new StringField("email", "")
            .setCaption("")
            .setPlaceholder(Strings.get("new_email"))
            .addValidator(new NotemptyValidator())
            .addValidator(new EmailValidator())
        )
            .addField(new PasswordField(CURRENT_PASSWORD, "")
                    .setPlaceholder(Strings.get(CURRENT_PASSWORD))
                    .addValidator(new NotemptyValidator())
                    .addValidator(new TrimValidator())
                    .addValidator(new LengthValidator(6, 200))
            );

        YLayout yformPasswords = form.createYlayouts(this);
        yformPasswords.setPadding(YogaEdge.TOP, dp(1));
        content.appendChild(yformPasswords);

        /* * * * * * * * * * * * * *
         *                         *
         * Email-Confirmation-Code *
         *                         *
         * * * * * * * * * * * * * */

        Form form2 = new Form();
        form2.controlset = "whitefields";
        form2
                .addField(new StringField("email_confirmation_code", "")
                        .setCaption("")
                        .setPlaceholder(Strings.get("email_confirmation_code"))
                        .addValidator(new NotemptyValidator())
                );

        // Built but hidden; bindAccountLayout also sets it to NONE on every bind.
        YLayout yform = form2.createYlayouts(this);
        yform.setPadding(YogaEdge.TOP, dp(1));
        yform.setDisplay(YogaDisplay.NONE);
        content.appendChild(yform);

        GreenButton changeEmailButton = new GreenButton(this);
        changeEmailButton.setCaption(Strings.get("change_email"));
        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click on send email button");
                // Validation runs first; the first error message, looked up with the
                // "changeEmail_" prefix, is shown and nothing is sent.
                form.validate();
                if(!form.isValid()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsChangeMailActivity.this);
                    alertDialog.setTitle(Strings.get("error"));
                    alertDialog.setMessage(form.getFirstErrorString("changeEmail_"));
                    alertDialog.setPositiveButton(Strings.get("ok"), (arg0, arg1) -> arg0.cancel());
                    alertDialog.show();
                    return;
                }

                long last = PreferenceStore.getPreferences().getLong(CHANGE_EMAIL_REQUEST_SENT_LMD, 0);
                long now = new Date().getTime();
                // Same ten-minute window as the send button, using its own timestamp key; here
                // closing the dialog also finishes the screen.
                if (last > 0 && (now - last) < 10 * 60 * 1000) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsChangeMailActivity.this);
                    alertDialog.setMessage(Strings.get("change_email_request_too_soon"));
                    alertDialog.setPositiveButton(Strings.get("ok"), (arg0, arg1) -> {
                        arg0.cancel();
                        finish();
                    });

                    alertDialog.show();
                    return;
                }

                // Shown before the request and dismissed in both the result and the error handler.
                progressDialog = ProgressDialogHelper.show(SettingsChangeMailActivity.this, Strings.get("progress_dialog_generic_message"));

                String email = form.getValue("email").trim();
                String password = form.getValue(SettingsChangeMailActivity.CURRENT_PASSWORD);
                Log.d(TAG, "got email to change: " + email);

                // Waits for the first ready account from the subject, checks connectivity once,
                // then submits the change with the entered email and password.
                Disposable disposable = ServiceLocator.getInstance().get(AccountSource.class)
                        .getSubject()
                        .filter(it -> it.isReady)
                        .take(1L)
                        .subscribeOn(Schedulers.io())
                        .flatMap(account -> {
                            Log.d(TAG, "got account");
                            ReachabilityService reachability = ServiceLocator.getInstance().get(ReachabilityService.class);
                            return reachability.observeStatus()
                                    .take(1L)
                                    .map(status -> {
                                        Log.d(TAG, "got reachability: " + status.isConnected());
                                        if(!status.isConnected()) {
                                            Log.e(TAG, "emitting error");
                                            throw new RuntimeException(Strings.get("error_no_internet_connection"));
                                        }
                                        return account;
                                    });
                        })
                        .flatMap(account -> account.changeEmail(email, password))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(res -> {
                            Log.d(TAG, "in subscribe");
                            if (progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsChangeMailActivity.this);
                            if (res.status == ActionContext.ResultStatus.ERROR) {
                                alertDialog.setTitle(Strings.get("error"));
                                // Here the server message is shown as is, not translated.
                                alertDialog.setMessage(res.message);
                            } else {
                                PreferenceStore.getPreferences().edit().putLong(CHANGE_EMAIL_REQUEST_SENT_LMD, new Date().getTime()).apply();
                                alertDialog.setMessage(Strings.format("confirmation_code_sent", new String[]{email}));

                            }

                            // Closing the result dialog finishes the screen for both success and
                            // server error.
                            alertDialog.setPositiveButton(Strings.get("ok"), (arg0, arg1) -> {
                                arg0.cancel();
                                finish();
                            });
                            alertDialog.show();

                            // These run after a server error as well as after success, so the
                            // layout switches to the sent state with the entered address either
                            // way.
                            displayedEmail = email;
                            emailSent = true;
                            trigger.onNext(true);
                    }, ex -> {
                            // Stream errors, including the offline exception, keep the screen
                            // open, and the sent state is left unchanged.
                            if (progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsChangeMailActivity.this);
                            alertDialog.setTitle(Strings.get("error"));
                            alertDialog.setMessage(ex.getMessage());
                            alertDialog.setPositiveButton(Strings.get("ok"), (arg0, arg1) -> arg0.cancel());
                            alertDialog.show();
                        });

                disposables.add(disposable);
            }
        });

        YLayout ySendEmailButton = new YLayout(changeEmailButton);
        ySendEmailButton.setMargin(YogaEdge.TOP, dp(10));
        content.appendChild(ySendEmailButton);

        /* * * * * * * * * * * * *
         *                       *
         * Text Button           *
         *                       *
         * * * * * * * * * * * * */

        CaptionLayout iHaveNoCodeButton = new CaptionLayout(this);
        iHaveNoCodeButton.setCaption(Strings.get("i_have_no_code"), false);
        iHaveNoCodeButton.applyCaptionStyles("label.darkColored.centered");

        YLayout yformlessButton = iHaveNoCodeButton.getLayout();
        yformlessButton.setAlignSelf(YogaAlign.CENTER);
        yformlessButton.setWidthPercent(100);
        yformlessButton.setMaxWidth(dp(360));
        yformlessButton.setHeight(dp(40));
        yformlessButton.setMargin(YogaEdge.TOP, dp(40));
        // Hidden at first; bindAccountLayout shows it only when emailSent is true.
        yformlessButton.setDisplay(YogaDisplay.NONE);
        content.appendChild(yformlessButton);

        // Leaves the sent state and rebinds, which hides this button again and clears the caption
        // layout.
        iHaveNoCodeButton.setOnClickListener(v -> {
            Log.d(TAG, "click on it");
            emailSent = false;
            trigger.onNext(true);
        });

        attachLayoutListeners();

        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // combineLatest emits only after both sources have produced a value and then on each new
        // value from either, always passing the latest account to bindAccountLayout.
        Disposable disposableAccount = Observable.combineLatest(
                ServiceLocator.getInstance().get(AccountSource.class).getSubject(),
                trigger,
                (account, trigger) -> account)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(account -> bindAccountLayout(this, form, currentEmailLabel, yform, discardLayout, yformlessButton, pendingEmailLabel, blankLabel, verifiedLabel, yformPasswords, ySendEmailButton, requestCode, changeEmailButton, confirmLabel, sendEmailLayout, (Account) account));
        disposable.add(disposableAccount);

        // Must come after the subscription: the PublishSubject does not replay, so an earlier
        // value would be lost and combineLatest would stay silent until a button pushed the
        // trigger.
        trigger.onNext(true);
    }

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
