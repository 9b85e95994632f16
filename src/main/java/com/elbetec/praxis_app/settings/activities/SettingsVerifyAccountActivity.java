/*
 * Lets the user verify their account by scanning a QR code or typing a code, and shows the
 * verification status of the account holder and each patient. onCreate builds a Yoga layout tree
 * under root and loads the status at once through checkVerificationStatus, which reloads the
 * account and hands it to updateListUI to rebuild the status rows. A scanned code returns through
 * onActivityResult with request code 100; both scanned and typed codes go to validateCode, which
 * sends the code, reloads the account on a 2xx result and reports the outcome in a dialog. The
 * same class also acts as a settings list entry through ServiceListItem, and onItemClick
 * dispatches on the entry name. The typed value survives activity recreation as XML in the saved
 * state under the key "frm".
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.utils.XMLHelper;

import network.ReachabilityService;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SettingsVerifyAccountActivity
        extends ToolbarActivity
        implements ServiceListItem
{

    /**
     * Prefix for most of this class's log lines; a few calls use their own tags.
     */
    static final String TAG = "acc_verify:";
    /**
     * Holds the single required field "verification_code_input"; it is created with the object so
     * the save and restore callbacks always have a form to read and fill.
     */
    private Form frm = new Form();
    boolean inUpdateMode = false;
    /**
     * Kept as a field so onActivityResult and both validateCode callbacks can switch its busy
     * state.
     */
    private GreenButton scanQRBtn;

    /**
     * Holds the status rows; updateListUI empties and refills it on every status load.
     */
    private YLayout patientListLo;
    /**
     * Passed only with the permission request; the scan activity itself uses the literal request
     * code 100, shared by startQRScan and onActivityResult.
     */
    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;
    /**
     * Assigned on each validateCode call and cancelled in either of its subscriber callbacks.
     */
    @Deprecated
    ProgressDialog progressDialog;

    private CompositeDisposable disposable = new CompositeDisposable();

    public SettingsVerifyAccountActivity()
    {

    }

    /**
     * Returns exactly one entry in group "Account" whose classname is this class, so the list can
     * route clicks on it back here.
     */
    @Override
    public List<ListInfo> getListInfos()
    {
        List<ListInfo> listInfos = new ArrayList<>();

        ListInfo listInfo = new ListInfo();
        listInfo.icon = "\uEF3D";
        listInfo.name = "activity_verify_account_label";
        listInfo.group = "Account";
        listInfo.classname = this.getClass().getName();

        listInfos.add(listInfo);

        return listInfos;
    }

    /**
     * The entry is always listed.
     */
    @Override
    public boolean isAllowed()
    {
        return true;
    }

    /**
     * Dispatches on listInfo.name; any name not matched below opens this activity, and the entry
     * built by getListInfos falls into that last branch.
     */
    @Override
    public void onItemClick(Fragment fr, ListInfo listInfo)
    {
        // Shows the stored access token as a long toast, or only logs when there is no token or it
        // has no access token.
        if (listInfo.name.equals("get_new_token")) {
        	AuthTokenService ats = ServiceLocator.getInstance().get(AuthTokenService.class);
        	AuthToken authToken = ats.getAuthToken();

            if (authToken != null && authToken.accessToken != null)
            {
                Log.d(TAG, "restored access_token");
                Toast.makeText(fr.getContext(), authToken.accessToken, Toast.LENGTH_LONG).show();
            }
            else
            {
                Log.d(TAG, "restored access_token: null");

            }



        }
        else if (listInfo.name.equals("refresh_token"))
        {
            AuthTokenService ats = ServiceLocator.getInstance().get(AuthTokenService.class);
            // The refresh runs synchronously on the calling thread; a null and an empty result are
            // handled the same way.
            String refreshedAccessToken = ats.refreshTokenSync();
            if (refreshedAccessToken != null && !refreshedAccessToken.isEmpty())
            {
                Log.d(TAG, "refreshedAccessToken received");
                Toast.makeText(fr.getContext(), refreshedAccessToken, Toast.LENGTH_LONG).show();
            }
            else
            {
                Log.d(TAG, "refreshedAccessToken: null or empty");
                Toast.makeText(fr.getContext(), "refreshedAccessToken: null or empty", Toast.LENGTH_LONG).show();
            }
        }
        else if (listInfo.name.equals("sign_in_for_new_token"))
        {
            // Opens the sign-in screen so the user can get a new token.
            fr.startActivity(new Intent(fr.getContext(), ReloginActivity.class));
        }
        else if (listInfo.name.equals("force_update"))
        {
            // The context starts in WAIT; observeOn moves the flatMap to an io thread so the
            // backend GET does not run on the calling thread, and the bare subscribe() only starts
            // the request without using its result.
            ActionContext ctx = new ActionContext("force_update", ActionContext.ResultStatus.WAIT);
            Observable.just(ctx)
                    .observeOn(Schedulers.io())
                    .flatMap(actionContext -> {
                        NetworkingService networkingService =  ServiceLocator.getInstance().get(NetworkingService.class);

                        return networkingService.performBackendRequestWith401ErrorHandling("GET","patient_api/v1/samples/deprecated", "new_access_token", actionContext);
                    })
                    .subscribe()
            ;

        }
        else if (listInfo.name.equals("server_maintenance"))
        {
            // Same pattern as force_update, against the maintenance sample endpoint.
            ActionContext ctx = new ActionContext("server_maintenance", ActionContext.ResultStatus.WAIT);
            Observable.just(ctx)
                    .observeOn(Schedulers.io())
                    .flatMap(actionContext -> {
                        NetworkingService networkingService =  ServiceLocator.getInstance().get(NetworkingService.class);

                        return networkingService.performBackendRequestWith401ErrorHandling("GET","patient_api/v1/samples/maintenance", "new_access_token", actionContext);
                    })
                    .subscribe()
            ;
        }
        else if (listInfo.name.equals("app_restart"))
        {
            // Both the toast and killApp run only while the fragment has a context.
            if (fr.getContext() != null)
            {
                Toast.makeText(fr.getContext(), "App wird restarted...", Toast.LENGTH_SHORT).show();
                Utils.killApp();

            }
        }
        else
        {
            // Default branch, used for the entry this class lists: opens the verification screen.
            Intent intent = new Intent(fr.getContext(), SettingsVerifyAccountActivity.class);
            fr.startActivity(intent);
        }

    }

    @Override
    public void onItemLongClick(Fragment fr, ListInfo listInfo)
    {

    }

    /**
     * Reacts only to the QR scan started by startQRScan (request code 100) with result code 1 and
     * a non-null "qr_code_result" extra; every other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ins:", "on result");

        if (requestCode == 100)
        {
            if (resultCode == 1)
            {
                if (data != null)
                {
                    String qrResult = data.getStringExtra("qr_code_result");
                    if (qrResult != null)
                    {
                        Log.d(TAG, "success scanned: " + qrResult);
                        // The button is set busy here and reset once validation ends.
                        scanQRBtn.setBusy(true);
                        validateCode(qrResult);
                    }
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // True when an account is logged in at creation time.
        inUpdateMode = AccountInfo.getInstance().isLoggedIn();
        RegisterDispatcher.getInstance();

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        // take(1) logs the first account the subject emits and then ends the subscription.
        accountSource.getSubject()
                .take(1L)
                .subscribe(account -> {
                    Log.d("acc", "got account here: " + account.email);
                });

        // set up activity
        toolbar.setTitle(Strings.get("activity_verify_account_label"));

        //add scrollview
        ScrollView scrollView = new ScrollView(this);
        // Wrapping a ScrollView lets the Yoga tree scroll; flex 1 makes it fill the height left
        // under the toolbar.
        YLayout scrollViewYLayout = new YLayout(scrollView);
        root.appendChild(scrollViewYLayout);
        scrollViewYLayout.setFlex(1);
        scrollViewYLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollViewYLayout.setAlignItems(YogaAlign.STRETCH);
        scrollViewYLayout.setOverflow(YogaOverflow.SCROLL);

        //container for all content
        YLayout contain001 = new YLayout(this);
        scrollViewYLayout.appendChild(contain001);
        contain001.setAlignItems(YogaAlign.STRETCH);
        contain001.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(25));

        //caption
        TextLayout introText = new TextLayout(this);
        introText.setText2(Strings.get("verify_account_intro"));
        introText.applyStyles("label.colored");
        introText.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(25));
        contain001.appendChild(introText);

        //qr button container
        YLayout contain002 = new YLayout(this);
        contain001.appendChild(contain002);
        contain002.setAlignSelf(YogaAlign.CENTER);
        contain002.setWidthPercent(100);
        // Width 100% fills narrow screens, while the 392dp cap keeps the button from stretching on
        // wide ones; the other button containers use the same sizing.
        contain002.setMaxWidth(LayoutDimens.dp(392));
        contain002.setPadding(YogaEdge.TOP, LayoutDimens.dp(20));
        contain002.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        //green scan button
        scanQRBtn = new GreenButton(this);
        contain002.appendChild(new YLayout(scanQRBtn));
        scanQRBtn.setCaption(Strings.get("corona_scan_new_key"), false);
        // Without the QR permissions the click only requests them; the scan starts only on a click
        // once they are granted.
        scanQRBtn.setOnClickListener(v -> {
            if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS))
            {
                requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
            }
            else
            {
                startQRScan();
            }

        });

        //or text label
        TextLayout orText = new TextLayout(this);
        orText.setAlignSelf(YogaAlign.CENTER);
        orText.setText2("— ODER —");
        orText.applyStyles("label.darkColored");
        orText.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(16));
        contain001.appendChild(orText);


        //input code field
        frm.controlset="whitefields";
        // The empty-caption field gets a NotemptyValidator, so an empty entry makes frm.isValid
        // false and shows the error dialog instead of sending a request.
        frm.addField(new StringField("verification_code_input", "")
                        .setCaption("")
                        .addValidator(new NotemptyValidator())
                );
        YLayout code_entry_wrapper = this.frm.createYlayouts(this);
        code_entry_wrapper.setPadding(YogaEdge.TOP, LayoutDimens.dp(1));
        contain001.appendChild(code_entry_wrapper);

        //validate button
        YLayout contain003 = new YLayout(this);
        contain001.appendChild(contain003);
        contain003.setAlignSelf(YogaAlign.CENTER);
        contain003.setWidthPercent(100);
        contain003.setMaxWidth(LayoutDimens.dp(392));
        contain003.setPadding(YogaEdge.TOP, LayoutDimens.dp(10));
        contain003.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        //green validation button
        GreenButton validateCodeBtn = new GreenButton(this);
        contain003.appendChild(new YLayout(validateCodeBtn));
        validateCodeBtn.setCaption(Strings.get("verify"), false);
        // Only a value that passes validation is sent to validateCode.
        validateCodeBtn.setOnClickListener(v -> {
            if (frm != null)
            {
                frm.validate();
                if (frm.isValid())
                {
                    validateCode(frm.getValue("verification_code_input"));
                }
                else
                {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Strings.get("error"));
                    builder.setMessage("Ungültig");
                    builder.setPositiveButton(Strings.get("ok"), (dialog, i) -> dialog.cancel());
                    builder.show();
                }
            }
        });

        //status caption
        TextLayout statusText = new TextLayout(this);
        // The heading is upper-cased before display.
        statusText.setText2(Strings.get("verify_status_title").toUpperCase());
        statusText.applyStyles("label.darkColored");
        statusText.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(25));
        statusText.setMargin(YogaEdge.TOP, LayoutDimens.dp(50));
        statusText.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        contain001.appendChild(statusText);

        //patient verify list
        patientListLo = new YLayout(this);
        contain001.appendChild(patientListLo);

        //recheck status button
        YLayout contain004 = new YLayout(this);
        contain001.appendChild(contain004);
        contain004.setAlignSelf(YogaAlign.CENTER);
        contain004.setWidthPercent(100);
        contain004.setMaxWidth(LayoutDimens.dp(392));
        contain004.setPadding(YogaEdge.TOP, LayoutDimens.dp(10));
        contain004.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        //green recheck button
        GreenButton checkStatusBtn = new GreenButton(this);
        contain004.appendChild(new YLayout(checkStatusBtn));
        checkStatusBtn.setCaption(Strings.get("recheck_verification_status"), false);
        checkStatusBtn.setOnClickListener(v -> {
            checkVerificationStatus();
        });

        // Loads the status once on creation; the recheck button runs the same method again.
        checkVerificationStatus();




        attachLayoutListeners();
        attachLayoutListeners();
        // -1 is MATCH_PARENT, so the root view fills the window in both dimensions.
        addContentView(root.view, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Runs on an io thread and delivers on the main thread. Each connectivity status reaching the
     * first flatMap either ends the stream with an error when offline, or reloads the account and
     * then fetches the last ready account. Success rebuilds the rows with a confirmation toast. On
     * error it shows the error message in a dialog and, if the source has a last known account,
     * rebuilds the rows without the toast.
     */
    private void checkVerificationStatus()
    {
        ReachabilityService reachabilityService = ServiceLocator.getInstance().get(ReachabilityService.class);
        Disposable mainPipeDisp = reachabilityService.observeStatus()
                .flatMap(status -> {
                    if (!status.isConnected())
                    {
                        Log.e(TAG, "no internet, emitting error");
                        // Throwing inside flatMap ends the stream through the error callback
                        // below, carrying the localized no-connection text as its message.
                        throw new RuntimeException(Strings.get("error_no_internet_connection"));
                    }
                    else
                    {
                        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

                        return accountSource.reloadRX();
                    }
                })
                .flatMap(reloadRes -> {
                    AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

                    return accountSource.getLastReadyAccount();

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        account -> {
                            updateListUI(account, true);

                        },
                        error -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(Strings.get(error.getMessage()));
                            builder.setNegativeButton(2131887104, null);
                            builder.show();
                            AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

                            // Fallback so the list still shows the last known status when the
                            // reload fails.
                            Account account = accountSource.lastKnownAccount;
                            if (account != null)
                            {
                                updateListUI(account, false);

                            }

                        }
                );

        // Registered so the subscription is disposed together with the activity's other pipelines.
        disposables.add(mainPipeDisp);
    }

    /**
     * Clears all rows, then adds one row for the account holder and one for each patient with a
     * non-empty name, applies the layout, and optionally toasts. Example: praxisVerified true,
     * app_var "hap", and patients named "A B" and "" give a single row for "A B".
     */
    private void updateListUI(Account account, boolean showResultToast)
    {
        if (!patientListLo.getChildren().isEmpty())
        {
            patientListLo.removeChildren();
        }

        // praxisVerified is compared with null, so it is an object; the check also stops unboxing
        // for createPatientCell's boolean parameter from failing. The holder row is left out when
        // app_var is "hap" or contains "kin".
        if (account.praxisVerified != null && !Strings.get("app_var").equals("hap")
                && !Strings.get("app_var").contains("kin") )
        {
            YLayout verificationStatusCell = createPatientCell(account.getFullName(), account.praxisVerified);
            patientListLo.appendChild(verificationStatusCell);
        }



        for (Patient p : account.patients)
        {
            if (!p.getFullName().isEmpty())
            {
                YLayout verificationStatusCell = createPatientCell(p.getFullName(), p.verified);
                patientListLo.appendChild(verificationStatusCell);
            }

        }
        // Pushes the changed layout to the views so the new rows appear.
        root.applyToChildren();

        if (showResultToast)
        {
            Toast.makeText(this, Strings.get("verification_status_is_uptodate"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a white row with the name on the left and a status icon on the right (SPACE_BETWEEN).
     * The icon's glyph, style and the toast shown when it is tapped all depend on verified.
     */
    private YLayout createPatientCell(String fullName,boolean verified )
    {
        YLayout contain003 = new YLayout(this);
        contain003.view.setBackgroundColor(Color.WHITE);

        contain003.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(25));
        contain003.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(8));
        contain003.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(4));

        contain003.setFlexDirection(YogaFlexDirection.ROW);
        contain003.setJustifyContent(YogaJustify.SPACE_BETWEEN);

        TextLayout patientLabel = new TextLayout(this);
        patientLabel.setText2(fullName);
        patientLabel.applyStyles("label.black");
        contain003.appendChild(patientLabel);

        TextLayout checkmarkLabel = new TextLayout(this);
        checkmarkLabel.applyStyles("label.icon.colored");

        if (verified)
        {
            Log.d(TAG, fullName + ": is verified");

            checkmarkLabel.setText2("\uE5CA");

            checkmarkLabel.applyStyles("label.icon.colored");
            checkmarkLabel.view.setOnClickListener(l -> {
                Toast.makeText(this, Strings.get("already_verified"), Toast.LENGTH_SHORT).show();
            });
        }
        else
        {
            checkmarkLabel.setText2("\uE002");
            checkmarkLabel.applyStyles("label.icon.lightlightGray");
            checkmarkLabel.view.setOnClickListener(l -> {
                Toast.makeText(this, Strings.get("not_verified"), Toast.LENGTH_SHORT).show();
            });
        }


        contain003.appendChild(checkmarkLabel);
        return contain003;
    }

    /**
     * Request code 100 must match the check in onActivityResult.
     */
    private void startQRScan()
    {
        Intent intent = new Intent(this, QRScanController.class);
        startActivityForResult(intent, 100);
    }

    /**
     * Shows a progress dialog, sends the code on an io thread and maps the returned "code" to a
     * status: 200 to 299 reloads the account and gives SUCCESS (for example 204), anything else
     * gives ERROR (for example 400). After a one-second delay the result moves to the main thread
     * and is paired with the latest account from the subject; on SUCCESS the rows are rebuilt. A
     * dialog reports the outcome.
     */
    private void validateCode(String code)
    {
        progressDialog = ProgressDialogHelper.show(this, Strings.get("verify_account_send_progress"));

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        Disposable subscription = accountSource.sendVerificationCode(code)
                .subscribeOn(Schedulers.io())
                .map(actionContext -> {

                    // "code" must be an integer in the context; a missing value fails the cast and
                    // goes to the error callback.
                    int code1 = (int) actionContext.get("code");

                    if (code1 >= 200 && code1 <= 299)
                    {
                        accountSource.reload();
                        actionContext.status = ActionContext.ResultStatus.SUCCESS;
                    }
                    else
                    {
                        actionContext.status = ActionContext.ResultStatus.ERROR;
                    }



                    return actionContext;
                })
                .delay(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(accountSource.getSubject(), (actionContext, account) -> {
                    if (actionContext.status ==  ActionContext.ResultStatus.SUCCESS)
                    {
                        updateListUI(account, true);
                    }
                    return actionContext;
                })
                .subscribe(
                        actionContext -> {
                            // Both callbacks cancel the progress dialog and clear the scan
                            // button's busy state, even when the code was typed.
                            progressDialog.cancel();
                            scanQRBtn.setBusy(false);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            if (actionContext.status ==  ActionContext.ResultStatus.SUCCESS)
                            {
                                builder.setTitle(Strings.get("verify_account_success_title"));
                                builder.setPositiveButton(Strings.get("ok"), (dialog, i) -> {
                                    dialog.cancel();
                                    // Confirming success closes the activity.
                                    finish();
                                });
                            }
                            else
                            {
                                int code1 = (int) actionContext.get("code");
                                builder.setTitle(Strings.get("error"));
                                // actionContext.message is looked up as a string key, and the
                                // numeric code is appended to it.
                                builder.setMessage(Strings.get(actionContext.message) + "\n\nFehlercode: " + code1);
                                builder.setPositiveButton(Strings.get("ok"), (dialog, i) -> dialog.cancel());
                            }


                            builder.show();

                            },
                        error ->
                        {

                            progressDialog.cancel();
                            scanQRBtn.setBusy(false);
                            Log.e(TAG, "Error validating code: ", error);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(Strings.get("error"));
                            builder.setMessage(error.getMessage());
                            builder.setPositiveButton(Strings.get("ok"), (dialog, i) -> dialog.cancel());
                            builder.show();
                            return;
                        }
                        );

        // Registered so the request is disposed together with the activity's other pipelines.
        disposables.add(subscription);

    }

    @Override
    protected void onLayoutChange(int w, int h)
    {
        //recalculate layout on size change
        super.onLayoutChange(w, h);

        // Recalculates the Yoga layout for the new size and applies the result to the views.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onFirstLayoutPass(int w, int h)
    {
        super.onFirstLayoutPass(w, h);

        // Same layout pass as on a size change, run for the first measured size.
        root.calculateLayout(w, h);
        root.apply();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        //restore form values
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the XML written by onSaveInstanceState; a missing key gives null and leaves the
        // form as it is.
        String frmAsXml = savedInstanceState.getString("frm");
        if (frmAsXml != null)
        {
            Map<String, String> values = XMLHelper.XMLtoMap(frmAsXml);
            this.frm.setValues(values);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        //get dynamic form value update
        Map<String, String> toStore = new HashMap<>(frm.getValues());
        Log.d(TAG, "to store: " + toStore);

        // serialize form values to xml
        String frmAsXml = XMLHelper.mapToXML(toStore);
        outState.putString("frm", frmAsXml);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        disposable.dispose();
    }


}
