/*
 * Shows a vaccination certificate code stored for an account's patient, both as a QR image and as
 * a table of fields read from the code, and lets the user scan a new code to replace it. On
 * create, the activity builds its layout and subscribes to ready accounts. Each one becomes a
 * context holding the account and the chosen patient; readCode decrypts that patient's properties
 * with the keystore key, and the result is either shown in an error dialog that closes the screen
 * or passed to renderCertificate. A successful scan runs a second pipeline: encryptCode writes the
 * code into the encrypted properties, savePatient stores them through AccountSource, and
 * showSaveResult reports the outcome. Both pipelines use withLatestFrom on the keystore subject,
 * so an account arriving before any keystore event is dropped.
 */
package com.elbetec.praxis_app.corona.controller;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import crypto.CryptoUtils;

import json.JsonBody;

import COSE.Sign1Message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.zxing.common.BitMatrix;
import com.upokecenter.cbor.CBORObject;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.Base45;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.Zlib;
import com.elbetec.praxis_app.utils.qrcode.Writer;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.nio.charset.StandardCharsets;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class VaccertUserController extends ToolbarActivity {
    protected static final String TAG = "crn:";
    /**
     * Request code passed to requestPermissionsOld and matched again in onRequestPermissionsResult
     * to resume the scan once the camera permissions are granted.
     */
    private final static int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;

    /**
     * Replaced in onCreate by the "patientId" intent extra. The empty value makes buildScanContext
     * and buildLoadContext fall back to the account-level patient choice.
     */
    private String patientId = "";
    private ProgressDialog progressDialog;
    private GreenButton scanQRBtn;

    /**
     * Encodes the UTF-8 bytes of the text as a QR matrix and paints one pixel per module, black
     * when set and white otherwise, so the bitmap is as small as the matrix; renderCertificate
     * scales it up afterwards. Any exception from encoding yields null instead of a bitmap.
     */
    private Bitmap keyAsQRCode(String key) {
        Writer qrCodeWriter = new Writer();
        try {
            BitMatrix resultMatrix = qrCodeWriter.encode(key.getBytes(StandardCharsets.UTF_8));

            int width = resultMatrix.getWidth();
            int height = resultMatrix.getHeight();
            Log.d(TAG, "got image: " + width + "x" + height);
            Bitmap bmpImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmpImage.setPixel(x, y, resultMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            return bmpImage;
        } catch(Exception ignored) {
            return null;
        }
    }

    /**
     * Runs on the main thread at the end of the scan pipeline. It clears the busy state set in
     * onActivityResult, then shows either the error text, looked up by the message key that
     * encryptCode set, or a success notice.
     */
    private void showSaveResult(ActionContext context) {
        scanQRBtn.setBusy(false);
        if (context.status == ActionContext.ResultStatus.ERROR) {
            DialogHelper dialogHelper = new DialogHelper(this,
                    Strings.get("error"), Strings.get(context.message),
                    Strings.get("ok"), null);
        } else {
            DialogHelper dialogHelper = new DialogHelper(this,
                    "", Strings.get("corona_save_success"),
                    Strings.get("ok"), null);
        }
    }

    /**
     * Picks the patient the scanned code is written to. With no patientId and an empty
     * "userPossibleRoles" string it takes the account's default patient. Otherwise it builds a
     * stand-alone patient from the account's own name and properties with ID "I", which
     * savePatient recognises and copies back onto the account. A patientId that matches no patient
     * also falls back to the default patient.
     */
    private ActionContext buildScanContext(Account account) {
        ActionContext context = new ActionContext("", ActionContext.ResultStatus.WAIT);
        context.put("acc", account);

        if (patientId.equals("")) {
            String roles = Strings.get("userPossibleRoles");
            if (roles.isEmpty()) {
                context.put("pat", account.getDefaultPatient());
            } else {
                Patient patient = new Patient();
                patient.firstName = account.firstName;
                patient.lastName = account.lastName;
                patient.properties = account.properties;
                patient.ID = "I";
                context.put("pat", patient);
            }
        } else {
            Patient selectedPatient = account.getPatientById(patientId);
            if (selectedPatient != null) {
                context.put("pat", selectedPatient);
            } else {
                context.put("pat", account.getDefaultPatient());
            }
        }

        return context;
    }

    /**
     * Runs on the io scheduler. Only when the keystore event reports a usable key does it decrypt
     * the patient's properties, set "corona_code" to the scanned text, and encrypt them again. The
     * patient object is changed in place. Either failure sets the context to ERROR with a message
     * key, which savePatient then passes through untouched.
     */
    private static ActionContext encryptCode(String certificate, ActionContext context, KeystoreService.Event keyEvent) {
        if (keyEvent.canBeUsed()) {
            byte[] symmetricKey = ((KeystoreService)ServiceLocator.getInstance().get(KeystoreService.class)).secureKey;
            context.put("key", symmetricKey);
            Patient patient = (Patient)context.get("pat");

            CryptoUtils.DecryptResult decryptResult = CryptoUtils.decryptProperties(patient.properties, symmetricKey);
            // When decryption yields no result the JSON starts empty, so the re-encrypted
            // properties then hold only the new code.
            JsonBody properties = JsonBody.parse(decryptResult != null ? decryptResult.getValue() : "{}");
            properties.put("corona_code", certificate);

            CryptoUtils.EncryptResult encryptResult = CryptoUtils.encryptProperties(properties.toString(), symmetricKey);

            if (encryptResult != null) {
                patient.properties = encryptResult.getValue();
                context.put("pat", patient);
            } else {
                context.status = ActionContext.ResultStatus.ERROR;
                context.message = "corona_cannot_encrypt";
            }
        } else {
            context.status = ActionContext.ResultStatus.ERROR;
            context.message = "corona_cannot_get_symmetric_key";
        }
        return context;
    }

    /**
     * Chooses where the changed properties are persisted. A patient other than "I" on an account
     * whose role is not "myself" goes through updatePatient. Every other case updates the whole
     * account, and only for the "I" patient are its properties first copied onto the account.
     * Example: role "myself" with patient "p7" calls update(account), not updatePatient.
     */
    private static ObservableSource<ActionContext> savePatient(ActionContext context) {
        if (context.status != ActionContext.ResultStatus.ERROR) {
            Patient userPatient = (Patient)context.get("pat");
            Account account = (Account)context.get("acc");
            if (!account.role.equals("myself") && !userPatient.ID.equals("I")) {
                return ServiceLocator.getInstance().get(AccountSource.class).updatePatient(userPatient, context);
            } else {
                if (userPatient.ID.equals("I")) {
                    account.properties = userPatient.properties;
                }
                return ServiceLocator.getInstance().get(AccountSource.class).update(account, context);
            }
        } else {
            // Error contexts skip persistence and reach showSaveResult unchanged, so the user
            // still sees the message.
            return Observable.just(context);
        }
    }

    /**
     * Starts the scanner at once when the QR permissions are already held. Otherwise it requests
     * them, and onRequestPermissionsResult continues the flow.
     */
    private void onScanButtonClick(View evt) {
        if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS)) {
            requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
        } else {
            startQRScan();
        }
    }

    private static boolean isAccountReady(Account account) {
        return account.isReady;
    }

    /**
     * Same patient choice as buildScanContext, except the stand-alone patient gets no "I" ID,
     * because this context is only read and never saved.
     */
    private ActionContext buildLoadContext(Account account) {
        Log.d(TAG, "crn: account in user controller");
        ActionContext context = new ActionContext("", ActionContext.ResultStatus.WAIT);
        context.put("acc", account);

        if (patientId.equals("")) {
            String roles = Strings.get("userPossibleRoles");
            if (roles.isEmpty()) {
                context.put("pat", account.getDefaultPatient());
            } else {
                Patient patient = new Patient();
                patient.firstName = account.firstName;
                patient.lastName = account.lastName;
                patient.properties = account.properties;
                context.put("pat", patient);
            }
        } else {
            Patient selectedPatient = account.getPatientById(patientId);
            if (selectedPatient != null) {
                context.put("pat", selectedPatient);
            } else {
                context.put("pat", account.getDefaultPatient());
            }
        }

        return context;
    }

    /**
     * Decrypts the chosen patient's properties and copies "corona_code" into the context as
     * "code". When the code is null, no "code" entry is added, which makes renderCertificate show
     * the scan prompt instead of an image.
     */
    private static ActionContext readCode(ActionContext context, KeystoreService.Event keyEvent) {
        if (keyEvent.canBeUsed()) {
            byte[] symmetricKey = ((KeystoreService)ServiceLocator.getInstance().get(KeystoreService.class)).secureKey;
            context.put("key", symmetricKey);
            Patient patient = (Patient)context.get("pat");

            CryptoUtils.DecryptResult decryptResult = CryptoUtils.decryptProperties(patient.properties, symmetricKey);
            JsonBody properties = JsonBody.parse(decryptResult != null ? decryptResult.getValue() : "{}");
            String code = properties.get("corona_code").asString();
            if (code != null) {
                context.put("code", code);
            }
        } else {
            context.status = ActionContext.ResultStatus.ERROR;
            context.message = "corona_cannot_get_symmetric_key";
        }
        return context;
    }

    /**
     * Ends the activity once the error dialog is confirmed. It returns the context unchanged so
     * the stream still reaches renderCertificate, which skips drawing for errors and only
     * refreshes the layout.
     */
    private ActionContext closeScreen(ActionContext context, DialogHelper.ClickType clickType) {
        this.finish();
        return context;
    }

    /**
     * Error contexts wait for the dialog's positive button before continuing, so the screen closes
     * only after the user has confirmed. Other contexts pass on at once.
     */
    private ObservableSource<ActionContext> showErrorDialog(ActionContext context) {
        if (context.status == ActionContext.ResultStatus.ERROR) {
            DialogHelper dialogHelper = new DialogHelper(this,
                                                         Strings.get("error"), Strings.get(context.message),
                                                         Strings.get("ok"), null);
            return dialogHelper.getOnlyPositiveObservable().map(v -> closeScreen(context, (DialogHelper.ClickType) v));
        }
        return Observable.just(context);
    }

    /**
     * Main-thread rendering of a loaded context. It sets the name heading, rebuilds the detail
     * table, shows or hides the QR image, and adjusts the instruction text and the button caption
     * to whether a code exists.
     */
    private void renderCertificate(TextLayout name, YLayout table, int qrImageSize, YLayout qrimage, ImageView image, TextLayout text, ActionContext context) {
        if (context.status != ActionContext.ResultStatus.ERROR) {
            Patient userPatient = (Patient)context.get("pat");
            Account account = (Account)context.get("acc");
            name.setText(userPatient.getFullName());
            // For "myself" accounts the account's full name replaces the patient's name set just
            // above.
            if (account.role.equals("myself")) {
                name.setText(account.getFullName());
            }

            table.removeChildren(); //clean table before updating it

            String code = (String) context.get("code");
            if (code != null) {
                Bitmap keyImage = keyAsQRCode(code);
                // The integer scale is rounded up so the bitmap is at least qrImageSize tall. For
                // example, a box of 840 px and a 33-module matrix give 840 / 33 ≈ 25.45, rounded
                // to 26, so the image becomes 858 px and the CENTER_INSIDE view shrinks it to fit.
                float factor = (float)keyImage.getHeight();
                int scale = (int)Math.ceil(qrImageSize / factor);
                Log.d(TAG, "scale factor: " + qrImageSize + " / " + factor + " = " + scale);
                // Filtering is turned off so the enlarged modules keep hard black and white edges.
                keyImage = Bitmap.createScaledBitmap(keyImage, keyImage.getWidth() * scale, keyImage.getHeight() * scale, false);
                ((ImageView) qrimage.view).setImageBitmap(keyImage);
                image.setImageBitmap(keyImage);
                qrimage.setDisplay(YogaDisplay.FLEX);

                text.setText(Strings.get("corona_got_code_text"));
                scanQRBtn.setCaption(Strings.get("corona_rescan_key"));

                // look into the CERT, if we have is:
                String certificate = code;
                try {
                    // strip the HC1 prefix, Base45-decode, inflate and read the signed payload as CBOR
                    byte[] rawData = Base45.getDecoder().decode(certificate.replaceFirst("^HC1:", ""));

                    Zlib zlib = new Zlib();
                    rawData = zlib.decompress(rawData);

                    Sign1Message cbo = (Sign1Message) COSE.Message.DecodeFromBytes(rawData);
                    CBORObject top = CBORObject.DecodeFromBytes(cbo.GetContent());

                    // Payload key 1 is read as a string and shown later under the issuer label.
                    String version = top.get(1).AsString();
                    // claim -260, entry 1 holds the certificate data
                    CBORObject pass = top.get(-260).get(1);

                    CBORObject nam = pass.get("nam");
                    String name1 = nam.get("fn").AsString() + ", " + nam.get("gn").AsString();
                    String bday = pass.get("dob").AsString();

                    // Only the first entry of the "v" array is shown.
                    CBORObject v = pass.get("v").get(0);
                    // The two integers are joined with a slash. For example, dn = 2 and sd = 3
                    // give "2/3".
                    String n = ((int)v.get("dn").AsInt64Value()) + "/" + ((int)v.get("sd").AsInt64Value());
                    // The "URN:UVCI:" prefix is removed only from the displayed identifier. The id
                    // variable is not added to the table.
                    String id = v.get("ci").AsString().replace("URN:UVCI:", "");
                    String dvac = v.get("dt").AsString();
                    String ma = v.get("ma").AsString();
                    String tg = v.get("tg").AsString();
                    String pro = v.get("vp").AsString();
                    String vm = v.get("mp").AsString();

                    table.appendChild(makeTableLine("corona_cert_name", name1));
                    table.appendChild(makeTableLine("corona_cert_dob", bday));
                    // These fields are shown through localized strings keyed by prefix plus code.
                    // The "ma" value is used directly as a string key.
                    table.appendChild(makeTableLine("corona_cert_vt", Strings.get("corona_vt_" + tg)));
                    table.appendChild(makeTableLine("corona_cert_vp", Strings.get("corona_vp_" + pro)));
                    table.appendChild(makeTableLine("corona_cert_mp", Strings.get("corona_mp_" + vm)));
                    table.appendChild(makeTableLine("corona_cert_vm", Strings.get(ma)));
                    table.appendChild(makeTableLine("corona_cert_nr", n));
                    table.appendChild(makeTableLine("corona_cert_doi", dvac));
                    table.appendChild(makeTableLine("corona_cert_issuer", version));
                } catch (Exception ex) {
                    TextLayout text2 = new TextLayout(this);
                    text2.applyStyles("label.black.centered");

                    text2.setText(Strings.get("corona_no_cert_in_qr"));
                    table.appendChild(text2);
                    Log.e(TAG, "error by parsing corona-pass");
                }
            } else {
                // With no stored code the image box collapses and the button offers a first scan.
                qrimage.setDisplay(YogaDisplay.NONE);
                text.setText(Strings.get("corona_no_code_text"));
                scanQRBtn.setCaption(Strings.get("corona_scan_new_key"));
            }
            // Marks the instruction text for re-measuring, because its content changed after the
            // last layout pass.
            text.dirty();
        }
        // Runs even for error contexts, so the Yoga tree is always recalculated after the stream
        // emits.
        refreshLayout();
    }

    /**
     * Builds one table row as a bold label, localized from the key, above a plain value, with 8 dp
     * of space below.
     */
    private YLayout makeTableLine(String key,  String value) {
        YLayout row = new YLayout(this);
        row.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        TextLayout header = new TextLayout(this);
        header.applyStyles("label.black.bold");
        header.setText(Strings.get(key));
        row.appendChild(header);
        TextLayout field = new TextLayout(this);
        field.applyStyles("label.black");
        field.setText(value);
        row.appendChild(field);
        return row;
    }

    /**
     * Recalculates the layout at the root view's current size, using the same path as a real size
     * change.
     */
    private void refreshLayout() {
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }

    /**
     * Opens the scanner screen. Its result arrives in onActivityResult, which checks the result
     * code but not this request code.
     */
    private void startQRScan() {
        Intent showScan = new Intent(this, QRScanController.class);
        startActivityForResult(showScan, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 with a non-null "qr_code_result" extra starts saving. Any other
        // result leaves the screen as it is.
        if (resultCode == 1) {
            if (data != null) {
                String msg = data.getStringExtra("qr_code_result");
                if (msg != null) {
                    scanQRBtn.setBusy(true);
                    // Takes the last ready account, builds the scan context and encrypts the code
                    // off the main thread, then saves it. The outcome is shown on the main thread.
                    // The button stays busy until showSaveResult runs.
                    Disposable sub = ((AccountSource)ServiceLocator.getInstance().get(AccountSource.class)).getLastReadyAccount()
                            .observeOn(Schedulers.io())
                            .map(v -> buildScanContext((Account) v))
                            .withLatestFrom(((KeystoreService)ServiceLocator.getInstance().get(KeystoreService.class)).getSubject(), (c, k) -> encryptCode(msg, (ActionContext) c, (KeystoreService.Event) k))
                            .flatMap(v -> savePatient((ActionContext) v))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(v -> showSaveResult((ActionContext) v));
                    // Kept in the activity's disposables so the subscription can be cleared
                    // together with the others.
                    disposables.add(sub);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = Strings.get("corona_service_name");
        this.toolbar.setTitle(title);

        Intent caller = getIntent();
        // Stored in the field read by both context builders. A missing extra comes back as null
        // rather than the empty default.
        patientId = caller.getStringExtra("patientId");

        YLayout nativeRoot = new YLayout(this);
        root.appendChild(nativeRoot);
        // Gives focus to an empty container at start-up rather than to any control.
        nativeRoot.view.setFocusable(true);
        nativeRoot.view.setFocusableInTouchMode(true);
        nativeRoot.view.requestFocus();

        ScrollView scrollRoot = new ScrollView(this);
        // The ScrollView is wrapped as a flex child that fills the rest of the root and scrolls
        // its column of content.
        YLayout scroller = new YLayout(scrollRoot);
        root.appendChild(scroller);
        scroller.setFlex(1);
        scroller.setFlexDirection(YogaFlexDirection.COLUMN);
        scroller.setAlignItems(YogaAlign.STRETCH);
        scroller.setOverflow(YogaOverflow.SCROLL);

        YLayout wrapper = new YLayout(this);
        scroller.appendChild(wrapper);
        wrapper.setAlignItems(YogaAlign.STRETCH);
        wrapper.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(25));

        TextLayout banner = new TextLayout(this);
        wrapper.appendChild(banner);
        banner.setText(Strings.get("security_key").toUpperCase());
        banner.applyStyles("label.colored");
        banner.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        banner.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));

        YLayout keyBox = new YLayout(this);
        wrapper.appendChild(keyBox);
        keyBox.view.setBackgroundColor(Color.WHITE);
        keyBox.setAlignItems(YogaAlign.CENTER);
        keyBox.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        keyBox.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(30));

        ImageView keyImageView = new ImageView(this);
        keyImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        YLayout keyImage = new YLayout(keyImageView);
        keyBox.appendChild(keyImage);
        // Shared with renderCertificate as the target height for scaling the QR bitmap.
        final int qrImageSize = LayoutDimens.dp(280);
        keyImage.setWidth(qrImageSize);
        keyImage.setHeight(qrImageSize);
        // Hidden until renderCertificate finds a stored code.
        keyImage.setDisplay(YogaDisplay.NONE);

        // Filled by renderCertificate, which empties it first so repeated account emissions do not
        // stack rows.
        YLayout table = new YLayout();
        keyBox.appendChild(table);
        table.setWidth(LayoutDimens.dp(280));
        table.setPadding(YogaEdge.TOP, LayoutDimens.dp(10));

        TextLayout instructionalText = new TextLayout(this);
        keyBox.appendChild(instructionalText);
        instructionalText.applyStyles("label.black.centered");
        instructionalText.setWidthPercent(100);
        instructionalText.setMaxWidth(LayoutDimens.dp(600));
        instructionalText.setAlignSelf(YogaAlign.CENTER);
        instructionalText.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));

        YLayout buttonBox = new YLayout(this);
        wrapper.appendChild(buttonBox);
        buttonBox.setAlignSelf(YogaAlign.CENTER);
        buttonBox.setWidthPercent(100);
        buttonBox.setMaxWidth(LayoutDimens.dp(392));
        buttonBox.setPadding(YogaEdge.TOP, LayoutDimens.dp(20));
        buttonBox.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        scanQRBtn = new GreenButton(this);
        YLayout pin = new YLayout(scanQRBtn);
        buttonBox.appendChild(pin);
        pin.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        scanQRBtn.setCaption(Strings.get("corona_scan_new_key"), false);
        scanQRBtn.setOnClickListener((l) -> this.onScanButtonClick(l));

        // Each ready account emitted by the account subject goes through decryption on the io
        // scheduler. Errors become a dialog on the main thread, and everything else is drawn into
        // the views created above.
        Disposable sub = ((AccountSource)ServiceLocator.getInstance().get(AccountSource.class)).getSubject()
                .filter(v -> isAccountReady((Account) v))
                .observeOn(Schedulers.io())
                .map(v -> buildLoadContext((Account) v))
                .withLatestFrom(((KeystoreService)ServiceLocator.getInstance().get(KeystoreService.class)).getSubject(), (c, k) -> readCode((ActionContext) c, (KeystoreService.Event) k))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(v -> showErrorDialog((ActionContext) v))
                .subscribe(c -> renderCertificate(banner, table, qrImageSize, keyImage, keyImageView, instructionalText, (ActionContext) c));
        disposables.add(sub);

        attachLayoutListeners();

        // The Yoga root view fills the whole window.
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

        // Computes and applies the Yoga layout for the first measured size of the window.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        // Recomputes and applies the layout on every size change, and also when refreshLayout
        // calls it directly.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Continues to the scanner only if no entry in grantResults is denied. Other request
            // codes are ignored.
            case REQUEST_GRANT_QRCODESCAN_PERMISSIONS:
                for (int r: grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) return;
                }
                startQRScan();
        }
    }
}
