/*
 * Lets the user switch the API base URL held by NetworkingService in three ways: picking one of a
 * fixed list of hosts, scanning a QR code, or typing an address. All three paths end in
 * onUrlReceived, which normalises the address to https without a trailing slash, stores it on the
 * NetworkingService from the ServiceLocator and closes the screen. The layout is built once in
 * onCreate as a Yoga tree under root and is recalculated on the first layout pass and on every
 * size change. Only the manual-input form is saved and restored across recreation; the radio
 * selection is not.
 */
package com.elbetec.praxis_app.settings.activities;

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

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class SettingsBackendEnvActivity extends ToolbarActivity {
    static final String TAG = "SettingsBackendEnvActivity";

    /**
     * Kept as a field rather than a local so the save and restore callbacks can carry half-typed
     * input across recreation.
     */
    private Form manualInputFrm = new Form();
    private CompositeDisposable disposable = new CompositeDisposable();
    private YLayout patientListLo;

    /**
     * Kept as a field so onActivityResult can mark it busy after a scan.
     */
    private GreenButton scanQRBtn;

    @Deprecated
    ProgressDialog progressDialog;

    /**
     * Shared end point of the radio, QR and manual paths; since it always calls finish, any value
     * that reaches it closes the screen, and the value is stored without a network check.
     */
    private void onUrlReceived(String url) {
        Log.d(TAG, "onUrlReceived: " + url);

        url = "https://" + url.replaceFirst("^https?://", "");

        if(url.endsWith("/"))
            url = url.substring(0, url.length()-1);
        // Later requests made through the shared NetworkingService instance use this base URL.
        ServiceLocator.getInstance().get(NetworkingService.class).setApiBaseUrl(url);
        finish();
    }

    private void startQRScan() {
        // The request code 100 must match the check in onActivityResult, the only place the scan
        // result is read.
        int requestCode = 100;
        startActivityForResult(new Intent(this, QRScanController.class), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ins:", "on result");
        // Only result code 1 with a non-null qr_code_result extra counts as a scan; any other
        // result leaves the screen open and unchanged.
        if (requestCode == 100 && resultCode == 1 && data != null) {
            String qrCodeResult = data.getStringExtra("qr_code_result");
            if (qrCodeResult != null) {
                Log.d(TAG, "success scanned: " + qrCodeResult);
                // The busy state is not reset here because onUrlReceived finishes the activity
                // right after.
                scanQRBtn.setBusy(true);
                onUrlReceived(qrCodeResult);
            }
        }
    }

    /**
     * After permissions are requested the tap ends; the scan starts only on a later tap once
     * isPermitted reports them granted.
     */
    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle("Change Env");

        // Wrapping a ScrollView in the Yoga node lets the column of three input sections scroll
        // when it is taller than the screen.
        ScrollView scrollView = new ScrollView(this);
        YLayout vy = new YLayout(scrollView);
        root.appendChild(vy);
        vy.setFlex(1);
        vy.setFlexDirection(YogaFlexDirection.COLUMN);
        vy.setAlignItems(YogaAlign.STRETCH);
        vy.setOverflow(YogaOverflow.SCROLL);

        YLayout contentLayout = new YLayout(this);
        vy.appendChild(contentLayout);
        contentLayout.setAlignItems(YogaAlign.STRETCH);
        contentLayout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(25));


        // Local to onCreate; the OK listener reaches it only through the captured reference, so
        // its selection is not saved with the instance state.
        Form selectForm = new Form();

        selectForm.controlset = "whitefields";

        List<String> envs = Arrays.asList("staging.praxisapp.elbetec.de",  "alster.praxisapp.elbetec.de", "bode.praxisapp.elbetec.de",
                "chamb.praxisapp.elbetec.de", "praxisapp.monks-aerzte-im-netz.de");

        selectForm.addField(new RadioField("select_url", "", true).addSource(envs).setUseValues(true).setCaption("Please select a base Api-Url, then click OK:").addValidator(new NotemptyValidator()));

        YLayout formLayout = selectForm.createYlayouts(this);
        formLayout.setPadding(YogaEdge.TOP, LayoutDimens.dp(1));
        contentLayout.appendChild(formLayout);

        YLayout setYLayout = new YLayout(this);
        contentLayout.appendChild(setYLayout);
        setYLayout.setAlignSelf(YogaAlign.CENTER);
        setYLayout.setWidthPercent(100);
        setYLayout.view.setBackgroundColor(Color.WHITE);
        setYLayout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));
        setYLayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(25));

        GreenButton btnOK = new GreenButton(this);
        YLayout buttonLayout = new YLayout(btnOK);
        setYLayout.appendChild(buttonLayout);
        btnOK.setCaption("OK", false);
        btnOK.setOnClickListener(view -> {

            // validate runs before isValid so the check reflects the current selection rather than
            // an earlier state.
            selectForm.validate();
            if(selectForm.isValid()) {

                onUrlReceived(selectForm.getValue("select_url"));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Error");
                builder.setMessage("Empty/Invalid input");
                builder.setPositiveButton(Strings.get("ok"), (dialogInterface, i) -> {
                    dialogInterface.cancel();
                });
                builder.show();
            }

        });

        /*== or-part ==*/

        TextLayout orLabel = new TextLayout(this);
        orLabel.setAlignSelf(YogaAlign.CENTER);
        orLabel.setText2("\u2014 OR \u2014");

        orLabel.applyStyles("label.darkColored");
        orLabel.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(16));

        contentLayout.appendChild(orLabel);

        YLayout vyButton = new YLayout(this);
        contentLayout.appendChild(vyButton);

        vyButton.setAlignSelf(YogaAlign.CENTER);
        vyButton.setWidthPercent(100);
        // Width fills narrow screens via widthPercent 100 but is capped at 392dp so the button
        // does not stretch across wide ones; the Set button uses the same rule.
        vyButton.setMaxWidth(LayoutDimens.dp(392));
        vyButton.setPadding(YogaEdge.TOP, LayoutDimens.dp(20));
        vyButton.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        scanQRBtn = new GreenButton(this);
        buttonLayout = new YLayout(scanQRBtn);
        vyButton.appendChild(buttonLayout);
        scanQRBtn.setCaption("Scan QR Code", false);
        scanQRBtn.setOnClickListener(view -> {

            // The permissions in TeleMedOVSService.QRCODE_PERMISSIONS are checked on every tap; if
            // they are not granted they are requested and this tap does not scan.
            if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS)){
                requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
                return;
            }
            startQRScan();

        });

        TextLayout orLabel2 = new TextLayout(this);
        orLabel2.setAlignSelf(YogaAlign.CENTER);
        orLabel2.setText2("\u2014 OR \u2014");

        orLabel2.applyStyles("label.darkColored");
        orLabel2.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(16));

        contentLayout.appendChild(orLabel2);

        /*== manual url part ===*/

        TextLayout captionLayout = new TextLayout(this);
        captionLayout.setText2("You also can enter the URL manually. Please check the URL carefully before clicking on Set:");
        captionLayout.applyStyles("label.colored");
        captionLayout.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(25));
        captionLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        contentLayout.appendChild(captionLayout);

        manualInputFrm.controlset = "whitefields";
        // Apart from this validator, no URL format check runs before the text reaches
        // onUrlReceived.
        manualInputFrm.addField(new StringField("env_manual_input", "").setCaption("").addValidator(new NotemptyValidator()));

        YLayout formLayout2 = manualInputFrm.createYlayouts(this);
        formLayout2.setPadding(YogaEdge.TOP, LayoutDimens.dp(1));
        contentLayout.appendChild(formLayout2);

        /*== set manual url part ==*/

        YLayout vySetButton = new YLayout(this);
        contentLayout.appendChild(vySetButton);

        vySetButton.setAlignSelf(YogaAlign.CENTER);
        vySetButton.setWidthPercent(100);
        vySetButton.setMaxWidth(LayoutDimens.dp(392));
        vySetButton.setPadding(YogaEdge.TOP, LayoutDimens.dp(10));
        vySetButton.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        GreenButton btnSet = new GreenButton(this);
        buttonLayout = new YLayout(btnSet);
        vySetButton.appendChild(buttonLayout);
        btnSet.setCaption("Set", false);
        btnSet.setOnClickListener(view -> {

            if(manualInputFrm != null) {

                manualInputFrm.validate();
                if (manualInputFrm.isValid()) {

                    onUrlReceived(manualInputFrm.getValue("env_manual_input"));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle(Strings.get("error"));
                    builder.setMessage("Ungültig");
                    builder.setPositiveButton(Strings.get("ok"), (dialogInterface, i) -> {
                        dialogInterface.cancel();
                    });
                    builder.show();
                }
            }
        });


        attachLayoutListeners();
        attachLayoutListeners();
        // The root view is added at full size; its children get their positions only once
        // onFirstLayoutPass computes the Yoga layout.
        this.addContentView(root.view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The first pass and every later size change both rerun calculateLayout and apply on root with
     * the current dimensions.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The manual form arrives as an XML string under the key "frm"; when the key is missing
        // the field keeps its default.
        String frmd = savedInstanceState.getString("frm");
        if (frmd != null) {
            Map<String, String> vals = XMLHelper.XMLtoMap(frmd);
            manualInputFrm.setValues(vals);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the manual form's values into a map that XMLHelper turns into an XML string under
        // "frm", the key onRestoreInstanceState reads back.
        Map<String, String> vals = new HashMap<>(manualInputFrm.getValues());
        Log.d(TAG, "to store: " + vals);
        outState.putString("frm", XMLHelper.mapToXML(vals));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear disposes the tracked subscriptions but leaves the composite usable for any added
        // after a restart.
        disposable.clear();
    }
}
