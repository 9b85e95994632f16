/*
 * Shows the user's security key as a QR image and as encoded text, and offers actions to back it
 * up, restore it or replace it, all driven by state events from KeystoreService. onCreate builds a
 * Yoga layout tree whose key-dependent widgets start hidden, then subscribes to the keystore event
 * subject. Each event goes through applyKeystoreEvent, which hides everything, shows the widgets
 * that match the event's state and forces a re-layout. Button handlers run RxJava chains on the io
 * scheduler, come back to the main thread for dialogs, and put their Disposables into the shared
 * disposables container. Restoring a key goes through a scan activity or a manual-input activity,
 * both started with request code 100. The class also serves as a ServiceListItem, so a settings
 * list can show it as an entry that launches this screen.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.BitmapProvider;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.Utils;

import network.ReachabilityService;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import crypto.CryptoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SettingsSecurityKeyActivity extends ToolbarActivity implements ServiceListItem {
    /**
     * Log tag for this screen; onDestroy logs under the same literal rather than this constant.
     */
    protected static final String TAG = "ks:";
    /**
     * Request code for the runtime permission request made before QR scanning;
     * onRequestPermissionsResult matches on it to continue the scan.
     */
    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;
    /**
     * Progress dialog shared by the email, recheck and create handlers; each click reassigns it,
     * so the field always holds the dialog shown most recently.
     */
    private ProgressDialog progressDialog;


    /**
     * Static so the subscription in onCreate can pass in every layout it built. All widgets are
     * reset to hidden, the QR image and key text are shown when a key exists, and then the branch
     * for the event's state turns its widgets back on. Because kse.state holds one value, at most
     * one state branch runs. For example, OK with a key shows the QR, the key text, the status
     * line and the save, PDF and email buttons. OK without a key closes the screen.
     */
    public static void applyKeystoreEvent(SettingsSecurityKeyActivity activity, YLayout scanButtonLayout, YLayout inputButtonLayout, YLayout createButtonLayout, YLayout recheckButtonLayout, YLayout saveButtonLayout, YLayout pdfButtonLayout, YLayout emailButtonLayout, TextLayout statusText, YLayout qrImageLayout, TextLayout keyText, KeystoreService keystoreService, int qrWidth, TextLayout helpingTextLayout, KeystoreService.Event kse) {
        Log.d(TAG, "got keystore event");

        // Hide every widget first, so nothing shown for an earlier event survives; the branches
        // below only ever switch widgets on.
        scanButtonLayout.setDisplay(YogaDisplay.NONE);
        inputButtonLayout.setDisplay(YogaDisplay.NONE);
        createButtonLayout.setDisplay(YogaDisplay.NONE);
        recheckButtonLayout.setDisplay(YogaDisplay.NONE);
        saveButtonLayout.setDisplay(YogaDisplay.NONE);
        pdfButtonLayout.setDisplay(YogaDisplay.NONE);
        emailButtonLayout.setDisplay(YogaDisplay.NONE);
        statusText.setDisplay(YogaDisplay.NONE);
        // The text is cleared as well, so a state that shows no status line (CORRUPT) keeps no
        // message from an earlier event.
        statusText.setText2("");
        qrImageLayout.setDisplay(YogaDisplay.NONE);
        keyText.setDisplay(YogaDisplay.NONE);

        byte[] key = keystoreService.secureKey;
        // The QR image and key text appear only for a non-empty key in state OK or OKOLD; the
        // other states never display the key, even if one is held.
        if (key != null && key.length != 0 && (kse.state == KeystoreService.State.OK || kse.state == KeystoreService.State.OKOLD)) {
            Log.d(TAG, "got key, displaying image");
            Bitmap qrcodeImage = keystoreService.keyAsQRCode();
            // The bitmap's height serves as its size when computing the scale factor.
            float imageWidth = qrcodeImage.getHeight();
            // Integer upscale factor that is large enough to reach the target box. Example:
            // qrWidth 600 px and a 33 px code give 600 / 33 = 18.18, ceil 19, so 627 px; the
            // CENTER_INSIDE scale type then shrinks that to fit the 600 px view.
            int scale = (int) Math.ceil(qrWidth / imageWidth);
            Log.d(TAG, "scale factor: " + qrWidth + " / " + imageWidth + " = " + scale);
            // Filtering is off, so the scaling is nearest-neighbour and each QR module stays a
            // hard-edged block instead of being blurred.
            Bitmap scaledImage = Bitmap.createScaledBitmap(qrcodeImage, qrcodeImage.getWidth() * scale, qrcodeImage.getHeight() * scale, false);

            ImageView qrImageView = (ImageView) qrImageLayout.view;
            qrImageView.setImageBitmap(scaledImage);
            qrImageLayout.setDisplay(YogaDisplay.FLEX);
            // The key is shown in the CryptoUtils encoding, the same form the PDF export prints.
            // dirty() marks the text node so Yoga measures the new text again in the next layout
            // pass.
            keyText.setText2(CryptoUtils.encode(key));
            keyText.dirty();
            keyText.setDisplay(YogaDisplay.FLEX);
        }

        // Only a fully confirmed key offers the three backup actions without a recheck button.
        if (kse.state == KeystoreService.State.OK) {
            statusText.setText2(Strings.get("ks_kestore_is_ok"));
            statusText.setDisplay(YogaDisplay.FLEX);
            saveButtonLayout.setDisplay(YogaDisplay.FLEX);
            pdfButtonLayout.setDisplay(YogaDisplay.FLEX);
            emailButtonLayout.setDisplay(YogaDisplay.FLEX);
            // OK with no key in memory is treated as inconsistent, and the screen closes instead
            // of showing backup buttons that would have nothing to export.
            if (key == null || key.length == 0) {
                Log.d(TAG, "KeystoreService.State.OK but key==null || key.length == 0");
                activity.finish();
            }
        }
        // OKOLD offers the same backups as OK, plus a recheck, because the stored state may be out
        // of date.
        if (kse.state == KeystoreService.State.OKOLD) {
            statusText.setText2(Strings.get("ks_kestore_can_be_old"));
            statusText.setDisplay(YogaDisplay.FLEX);
            recheckButtonLayout.setDisplay(YogaDisplay.FLEX);
            saveButtonLayout.setDisplay(YogaDisplay.FLEX);
            pdfButtonLayout.setDisplay(YogaDisplay.FLEX);
            emailButtonLayout.setDisplay(YogaDisplay.FLEX);
            // The status check is requested only when the event is marked as just created, so
            // repeated OKOLD events do not start another check each time.
            if (kse.justCreated)
                keystoreService.checkStatus();
        }
        // SECRETKEYMISSING and SECRETKEYPRESENT render identically: the no-internet status and a
        // recheck button, plus scan and create buttons when no key is held.
        if (kse.state == KeystoreService.State.SECRETKEYMISSING) {
            statusText.setText2(Strings.get("ks_wo_internet"));
            statusText.setDisplay(YogaDisplay.FLEX);
            recheckButtonLayout.setDisplay(YogaDisplay.FLEX);

            if (key == null || key.length == 0) {
                scanButtonLayout.setDisplay(YogaDisplay.FLEX);
                createButtonLayout.setDisplay(YogaDisplay.FLEX);
            }
        }
        if (kse.state == KeystoreService.State.SECRETKEYPRESENT) {
            statusText.setText2(Strings.get("ks_wo_internet"));
            statusText.setDisplay(YogaDisplay.FLEX);
            recheckButtonLayout.setDisplay(YogaDisplay.FLEX);

            if (key == null || key.length == 0) {
                scanButtonLayout.setDisplay(YogaDisplay.FLEX);
                createButtonLayout.setDisplay(YogaDisplay.FLEX);
            }
        }
        // Only CANNOTDECRYPT offers manual text input, and it shows scan, input and create whether
        // or not a key is held.
        if (kse.state == KeystoreService.State.CANNOTDECRYPT) {
            statusText.setText2(Strings.get("ks_cannot_decrypt"));
            statusText.setDisplay(YogaDisplay.FLEX);
            scanButtonLayout.setDisplay(YogaDisplay.FLEX);
            inputButtonLayout.setDisplay(YogaDisplay.FLEX);
            createButtonLayout.setDisplay(YogaDisplay.FLEX);
        }
        if (kse.state == KeystoreService.State.CANNOTDECRYPTOLD) {
            statusText.setText2(Strings.get("ks_cannot_decrypt_old"));
            statusText.setDisplay(YogaDisplay.FLEX);
            recheckButtonLayout.setDisplay(YogaDisplay.FLEX);

            if (key == null || key.length == 0) {
                scanButtonLayout.setDisplay(YogaDisplay.FLEX);
                createButtonLayout.setDisplay(YogaDisplay.FLEX);
            }
        }
        // CORRUPT shows only the create button; the status line stays hidden and empty.
        if (kse.state == KeystoreService.State.CORRUPT) {
            createButtonLayout.setDisplay(YogaDisplay.FLEX);
        }
        // CORRUPTOLD uses the same message and buttons as CANNOTDECRYPTOLD.
        if (kse.state == KeystoreService.State.CORRUPTOLD) {
            statusText.setText2(Strings.get("ks_cannot_decrypt_old"));
            statusText.setDisplay(YogaDisplay.FLEX);
            recheckButtonLayout.setDisplay(YogaDisplay.FLEX);

            if (key == null || key.length == 0) {
                scanButtonLayout.setDisplay(YogaDisplay.FLEX);
                createButtonLayout.setDisplay(YogaDisplay.FLEX);
            }
        }

        // Shows the enum name as a support code, for example "ST-OKOLD", which replaces the
        // placeholder text set in onCreate.
        helpingTextLayout.setText2("Bei Support-Anfrage: ST-" + kse.state.toString());
        // setDisplay changes only mark the Yoga nodes; the views move only after the tree is
        // calculated and applied again.
        activity.refreshLayout();
    }

    /**
     * Goes through onLayoutChange, so the superclass hook runs as well before the Yoga tree is
     * recalculated and applied at the root view's current pixel size.
     */
    private void refreshLayout() {
        // Force a re-layout of the entire hierarchy with the root view's current dimensions.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }

    /**
     * Builds the tree top to bottom: toolbar help button, focus dummy, a flexible scroll area
     * holding the key card, and a fixed button column below it. The keystore subscription is made
     * last because its lambda uses every layout created before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Strings.get("security_key"));
        root.view.setBackgroundColor(0xffffffff);

        // The toolbar "Problem?" button opens a dialog; its negative button opens TextViewActivity
        // with view_url "help" and then closes the dialog.
        YToolbarTextButton helpText = new YToolbarTextButton(this);
        helpText.setCaption("Problem?");
        toolbar.addRightButton(helpText);
        helpText.setOnClickListener(v -> {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(Strings.get("alert_problem_title"));
            builder.setMessage(Strings.get("alert_problem_message"));
            builder.setPositiveButton(Strings.get("ok"), (dialog, id1) -> dialog.cancel());
            builder.setNegativeButton(Strings.get("Support kontaktieren"), (dialog, id1) -> {
                Intent intent = new Intent(this, TextViewActivity.class);
                intent.putExtra("view_url", "help");
                startActivity(intent);
                dialog.cancel();
            });
            builder.show();
        });

        // dummy layout in front of the ScrollView that takes the initial focus
        YLayout dummyFocusable = new YLayout(this);
        root.appendChild(dummyFocusable);
        dummyFocusable.view.setFocusable(true);
        dummyFocusable.view.setFocusableInTouchMode(true);
        dummyFocusable.view.requestFocus();

        // The ScrollView's layout gets flex 1, so it takes the height left between the focus dummy
        // and the button column; the buttons stay visible while the card scrolls.
        ScrollView scrollView = new ScrollView(this);
        YLayout scrollViewLayout = new YLayout(scrollView);
        root.appendChild(scrollViewLayout);
        scrollViewLayout.setFlex(1.0f);
        scrollViewLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollViewLayout.setAlignItems(YogaAlign.STRETCH);
        scrollViewLayout.setOverflow(YogaOverflow.SCROLL);

        YLayout scrollViewContainer = new YLayout(this);
        scrollViewLayout.appendChild(scrollViewContainer);
        scrollViewContainer.setAlignItems(YogaAlign.STRETCH);
        // Only vertical padding here; the card below adds its own horizontal padding.
        scrollViewContainer.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(25));

        // qr card layout
        YLayout keyCardLayout = new YLayout(this);
        scrollViewContainer.appendChild(keyCardLayout);
        keyCardLayout.view.setBackgroundColor(0xffffffff);
        keyCardLayout.setAlignItems(YogaAlign.CENTER);
        keyCardLayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        keyCardLayout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(30));

        // qrcode image
        ImageView qrImage = new ImageView(this);
        qrImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        YLayout qrImageLayout = new YLayout(qrImage);
        keyCardLayout.appendChild(qrImageLayout);
        // 200 dp converted to pixels; it is both the box size of the image view and the target
        // that applyKeystoreEvent uses for its scale factor.
        int qrWidth = LayoutDimens.dp(200);
        qrImageLayout.setWidth(qrWidth);
        qrImageLayout.setHeight(qrWidth);
        // Hidden until an event arrives with a displayable key.
        qrImageLayout.setDisplay(YogaDisplay.NONE);

        // key
        TextLayout keyTextField = new TextLayout(this);
        keyTextField.setMargin(YogaEdge.TOP, LayoutDimens.dp(4));
        keyTextField.setDisplay(YogaDisplay.NONE);
        // Selectable so the user can copy the encoded key by hand.
        keyTextField.getTextView().setTextIsSelectable(true);
        keyCardLayout.appendChild(keyTextField);

        // status
        TextLayout statusField = new TextLayout(this);
        keyCardLayout.appendChild(statusField);
        statusField.applyStyles("label.black.centered");
        // Full width, capped at 600 dp, so on wide screens the status text stays a readable column
        // centred by alignSelf.
        statusField.setWidthPercent(100);
        statusField.setMaxWidth(LayoutDimens.dp(600));
        statusField.setAlignSelf(YogaAlign.CENTER);
        statusField.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));
        statusField.setDisplay(YogaDisplay.NONE);

        // important hint
        TextLayout hint = new TextLayout(this);
        keyCardLayout.appendChild(hint);
        hint.applyStyles("label.red");
        hint.setText2(Strings.get("security_key_important_hint"));
        hint.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));

        TextLayout helpingTextLayout = new TextLayout(this);
        keyCardLayout.appendChild(helpingTextLayout);
        helpingTextLayout.applyStyles("label");
        // Placeholder; the first keystore event replaces it with the "ST-" support code.
        helpingTextLayout.setText2("Hilfreich zur Unterstützung: Aktueller Stand");
        helpingTextLayout.setMargin(YogaEdge.TOP, LayoutDimens.dp(12));

        // button
        YLayout buttonsLayout = new YLayout(this);
        // Appended to root and not to the scroll container, so the buttons sit outside the
        // scrolling area.
        root.appendChild(buttonsLayout);
        buttonsLayout.setAlignSelf(YogaAlign.CENTER);
        buttonsLayout.setWidthPercent(100);
        buttonsLayout.setMaxWidth(LayoutDimens.dp(392));
        buttonsLayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        // Each action button is wrapped in its own YLayout that starts hidden; applyKeystoreEvent
        // switches these wrapper layouts, not the buttons.
        GreenButton saveQrCode = new GreenButton(this);
        YLayout saveButtonLayout = new YLayout(saveQrCode);
        buttonsLayout.appendChild(saveButtonLayout);
        saveButtonLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        saveButtonLayout.setDisplay(YogaDisplay.NONE);
        saveQrCode.setCaption(Strings.get("ks_save_key"), false);
        // Shares the QR code as a PNG image: the bitmap is upscaled off the main thread, stored in
        // BitmapProvider, addressed by a content URI and handed to a share chooser.
        saveQrCode.setOnClickListener(v -> {
            KeystoreService keystoreService = ServiceLocator.getInstance().get(KeystoreService.class);
            Bitmap qrCodeBitmap = keystoreService.keyAsQRCode();

            // When no QR bitmap can be produced, the user is asked to try again later and nothing
            // is shared.
            if (qrCodeBitmap == null) {
                Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                return;
            }

            // A fixed factor of 10 with nearest-neighbour scaling, so a 33 px code becomes 330 px
            // with sharp modules; this work runs on the io scheduler.
            Disposable d = Observable.just(qrCodeBitmap).subscribeOn(Schedulers.io()).map(bitmap -> Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 10, bitmap.getHeight() * 10, false)).map(bitmap -> {
                // The bitmap is stored before the URI is built. The URI's authority is the package
                // name plus ".bitmapprovider", and the file name comes from the normalized app
                // name plus "_Sicherungschluessel.png".
                BitmapProvider.setBitmapToShare(bitmap);
                return Uri.parse("content://" + getPackageName() + ".bitmapprovider/" + Utils.normalizeGermanString(Strings.get("app_name"), true) + "_Sicherungschluessel.png");
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(imageUri -> {
                //noinspection ConstantConditions
                if (imageUri != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/png");
                    // The saved flag is written with commit, so it is persisted synchronously. It
                    // is set when the chooser opens, whether or not the user completes the share.
                    PreferenceStore.getPreferences().edit().putBoolean("qrcode_already_saved", true).commit();
                    startActivity(Intent.createChooser(shareIntent, null));
                } else {
                    Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                    finish();
                }
            }, throwable -> {
                // errors are ignored
            });
            // Adding to the activity-wide container ties the chain's lifetime to that container.
            disposables.add(d);
        });

        GreenButton exportPdf = new GreenButton(this);
        YLayout pdfButtonLayout = new YLayout(exportPdf);
        buttonsLayout.appendChild(pdfButtonLayout);
        pdfButtonLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        pdfButtonLayout.setDisplay(YogaDisplay.NONE);
        exportPdf.setCaption(Strings.get("ks_pdf_save_key"), false);
        // Asks for confirmation first. On confirm, exportPDF starts its background work and the
        // saved flag is written straight away, before the PDF is finished.
        exportPdf.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(Strings.get("key_export_confirmation"));
            builder.setTitle(Strings.get("key_export_confirmation_title"));
            builder.setNegativeButton(R.string.alert_dialog_cancel, null);
            builder.setPositiveButton(2131887487, (dialog, which) -> {
                exportPDF();
                PreferenceStore.getPreferences().edit().putBoolean("qrcode_already_saved", true).commit();
            });
            builder.show();
        });

        GreenButton sendEmailManually = new GreenButton(this);
        YLayout emailButtonLayout = new YLayout(sendEmailManually);
        buttonsLayout.appendChild(emailButtonLayout);
        emailButtonLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        emailButtonLayout.setDisplay(YogaDisplay.NONE);
        sendEmailManually.setCaption(Strings.get("ks_send_email"), false);
        // Emails the key: waits for a ready account, requires it to be verified and requires
        // connectivity, sends the key once and then shows the outcome in a dialog.
        sendEmailManually.setOnClickListener(v -> {
            progressDialog = ProgressDialogHelper.show(this, Strings.get("progress_dialog_generic_message"));

            ServiceLocator sl = ServiceLocator.getInstance();
            AccountSource as = sl.get(AccountSource.class);
            // Accounts that are not ready are dropped, so the chain waits until the account
            // subject emits a ready one.
            Disposable d = as.getSubject().subscribeOn(Schedulers.io()).filter(account -> account.isReady).map(account -> {
                if (!account.isVerified) {
                    // Thrown so the error handler below shows this two-line message as the dialog
                    // text.
                    throw new Exception(Strings.get("ks_send_email_account_not_verified_title") + "\n" + Strings.get("ks_send_email_account_not_verified"));
                } else {
                    Log.d(TAG, "account is verified");
                    return account;
                }
            }).flatMap(account -> {
                ServiceLocator sl1 = ServiceLocator.getInstance();
                ReachabilityService reachabilityService = sl1.get(ReachabilityService.class);
                // Each connectivity status becomes either the account or an error; a status that
                // is not connected ends the chain with the no-internet message.
                return reachabilityService.observeStatus().map(status -> {
                    Log.d(TAG, "got status: " + status.isConnected());
                    if (!status.isConnected())
                        throw new RuntimeException(Strings.get("ks_no_internet"));
                    return account;
                });
            }).take(1).flatMap(account -> {
                KeystoreService keystoreService = sl.get(KeystoreService.class);
                // The key is read when the send starts, not when the button was pressed.
                return as.sendSecurityKey(keystoreService.secureKey);
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                ProgressDialogHelper.dismiss(progressDialog);

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // On SUCCESS a fixed two-part text is shown; any other status shows the message
                // the result carries.
                builder.setMessage(result.status == ActionContext.ResultStatus.SUCCESS ? Strings.get("ks_key_sent_title") + "\n" + Strings.get("ks_key_sent") : result.message);
                builder.setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> dialog.dismiss());
                builder.show();
            }, throwable -> {
                // The not-verified and no-internet exceptions thrown above end up here, and their
                // text is shown as-is.
                ProgressDialogHelper.dismiss(progressDialog);

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage(throwable.getMessage());
                builder.setPositiveButton(R.string.alert_dialog_ok, (dialogInterface, i) -> dialogInterface.dismiss());
                builder.show();
            });

            disposables.add(d);
        });

        GreenButton recheckKeystore = new GreenButton(this);
        YLayout recheckButtonLayout = new YLayout(recheckKeystore);
        buttonsLayout.appendChild(recheckButtonLayout);
        recheckButtonLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        recheckButtonLayout.setDisplay(YogaDisplay.NONE);
        recheckKeystore.setCaption(Strings.get("ks_recheck_keystore"), false);
        // Rechecks the keystore on the server, but only when the reachability service currently
        // reports a connection; otherwise it forces a reachability recheck and shows a toast.
        recheckKeystore.setOnClickListener(v -> {
            ServiceLocator sl;
            sl = ServiceLocator.getInstance();
            ReachabilityService reachabilityService = sl.get(ReachabilityService.class);
            if (reachabilityService.status.isConnected()) {
                progressDialog = ProgressDialogHelper.show(this, Strings.get("progress_dialog_generic_message"));
                KeystoreService keystoreService = ServiceLocator.getInstance().get(KeystoreService.class);
                // Fails with a TimeoutException after 30 seconds. Success only closes the progress
                // dialog; this handler changes no widgets itself.
                Disposable d = keystoreService.checkRemoteStatusRX().subscribeOn(Schedulers.io()).timeout(30, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                    Log.d(TAG, "rx: normal result: " + result);
                    ProgressDialogHelper.dismiss(progressDialog);
                }, error -> {
                    Log.d(TAG, "rx: error result: " + error.getMessage());
                    ProgressDialogHelper.dismiss(progressDialog);

                    AlertDialog.Builder builder = new AlertDialog.Builder((v.getContext()));
                    builder.setTitle(Strings.get("error"));

                    // A timeout gets a plain message with only the "no" button. Any other error
                    // gets the login hint and a "yes" button that offers to log in again.
                    if (error instanceof TimeoutException) {
                        builder.setMessage(Strings.get("error_timeout"));
                    } else {
                        builder.setMessage(error.getMessage() + "\n" +
                                "*Beim Code 400 bis 499 sollen Sie sich ausloggen und erneut anmelden. Bitte davor den Sicherungsschlüssel speichern, falls er vorhanden ist.");
                        builder.setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> {
                            ServiceLocator sl1 = ServiceLocator.getInstance();
                            AccountSource as = sl1.get(AccountSource.class);
                            // A ready account goes to ReloginActivity. Otherwise the application
                            // state is cleared and the launch screen starts in a new, cleared
                            // task. Either way this screen finishes.
                            if (as.lastKnownAccount.isReady) {
                                Intent intentForReLogin = new Intent(this, ReloginActivity.class);
                                startActivity(intentForReLogin);
                            } else {
                                MyApplication.instance.clear();
                                Intent intentToStart = new Intent(this, LaunchActivityII.class);
                                intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentToStart);
                            }
                            dialog.dismiss();
                            finish();
                        });
                    }

                    // Set for both branches; in the timeout branch this is the only button, and it
                    // just closes the dialog.
                    builder.setNegativeButton(R.string.alert_dialog_no, null);
                    builder.show();
                });
                disposables.add(d);
            } else {
                // Forcing a reachability recheck lets a later click see a fresh connection status.
                reachabilityService.forceRecheck();
                Toast.makeText(this, Strings.get("ks_no_internet"), Toast.LENGTH_LONG).show();
            }
        });

        GreenButton scanNewKey = new GreenButton(this);
        YLayout scanButtonLayout = new YLayout(scanNewKey);
        buttonsLayout.appendChild(scanButtonLayout);
        scanButtonLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        scanButtonLayout.setDisplay(YogaDisplay.NONE);
        scanNewKey.setCaption(Strings.get("ks_scan_new_key"), false);
        // Without the QR permissions, a request is made and the scan continues in
        // onRequestPermissionsResult once it is granted.
        scanNewKey.setOnClickListener(v -> {
            if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS)) {
                requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
            } else {
                startQRScan();
            }
        });

        GreenButton inputSecureKey = new GreenButton(this);
        YLayout inputButtonLayout = new YLayout(inputSecureKey);
        buttonsLayout.appendChild(inputButtonLayout);
        inputButtonLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        inputButtonLayout.setDisplay(YogaDisplay.NONE);
        inputSecureKey.setCaption(Strings.get("ks_input_key_btn"), false);
        inputSecureKey.setOnClickListener(v -> inputSecureKeyAsText());

        GreenButton createNewKey = new GreenButton(this);
        YLayout createButtonLayout = new YLayout(createNewKey);
        buttonsLayout.appendChild(createButtonLayout);
        createButtonLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        createButtonLayout.setDisplay(YogaDisplay.NONE);
        createNewKey.setCaption(Strings.get("ks_create_new_key"), false);
        // Replaces the key after a confirmation dialog; the first result of createNewKey closes
        // the progress dialog, and an error also shows its message.
        createNewKey.setOnClickListener(v -> {
            Log.d(TAG, "ks: create new key button clicked");

            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(Strings.get("ks_confirm_key_creation_title") + "\n" + Strings.get("ks_confirm_key_creation"));
            builder.setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> {
                dialog.dismiss();

                // This dialog comes from ProgressDialog.show, not the helper, so both outcomes
                // close it through a null and isShowing check.
                progressDialog = ProgressDialog.show(v.getContext(), "", Strings.get("ks_creating_new_key"));
                ServiceLocator sl1 = ServiceLocator.getInstance();
                KeystoreService ks = sl1.get(KeystoreService.class);
                // take(1) ends the subscription after the first result; the completion callback
                // only logs.
                Disposable d = ks.createNewKey().take(1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> {
                    Log.d(TAG, "ks: creating new key result: " + res);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }, e -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    AlertDialog.Builder builder12 = new AlertDialog.Builder(v.getContext());
                    builder12.setTitle(Strings.get("ks_create_key_error"));
                    builder12.setMessage(e.getMessage());
                    builder12.setPositiveButton(Strings.get("ok"), (dialog1, which1) -> dialog1.dismiss());
                    builder12.show();
                }, () -> Log.d(TAG, "ks: creating new key finished"));
                disposables.add(d);
            });
            builder.setNegativeButton(R.string.alert_dialog_no, null);
            builder.show();
        });

        ServiceLocator sl;
        KeystoreService keystoreService;
        sl = ServiceLocator.getInstance();
        keystoreService = sl.get(KeystoreService.class);

        // Every keystore event is handled on the main thread because applyKeystoreEvent changes
        // views; the lambda passes in all layouts built above.
        Disposable d = keystoreService.getSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(event -> applyKeystoreEvent(this, scanButtonLayout, inputButtonLayout, createButtonLayout, recheckButtonLayout, saveButtonLayout, pdfButtonLayout, emailButtonLayout, statusField, qrImageLayout, keyTextField, keystoreService, qrWidth, helpingTextLayout, event));
        disposables.add(d);

        // The root view is added as content only after the whole tree is built and the layout
        // listeners are attached.
        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Writes a one-page PDF with app name, title, date, QR code, encoded key and hint, copies it
     * to Downloads and opens it in a viewer. The key and QR code are checked on the main thread;
     * drawing and file output run on a plain background thread.
     */
    private void exportPDF() {
        ServiceLocator sl;
        KeystoreService keystoreService;
        sl = ServiceLocator.getInstance();
        keystoreService = sl.get(KeystoreService.class);

        byte[] secureKey;
        // A missing service or key aborts with a retry toast before any dialog or thread starts.
        if (keystoreService == null || keystoreService.secureKey == null) {
            Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
            return;
        } else
            secureKey = keystoreService.secureKey;

        String base64Key = CryptoUtils.encode(secureKey);
        Bitmap qrCodeBitmap = keystoreService.keyAsQRCode();
        if (qrCodeBitmap == null) {
            Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
            return;
        }

        // Progress-Dialog anzeigen
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("PDF exportieren. Bitte warten...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Hintergrundthread für PDF-Erstellung
        new Thread(() -> {
            // Minute resolution in the name: two exports in the same minute get the same file
            // name, and FileOutputStream overwrites the earlier file.
            String timestamp = new SimpleDateFormat("dd_MM_yyyy_HH_mm").format(new Date());
            String fileName = "Sicherungsschluessel_" + Strings.get("app_var") + "_" + timestamp + ".pdf";
            File file = new File(getExternalFilesDir(null), fileName);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

            try (FileOutputStream fos = new FileOutputStream(file)) {
                PdfDocument document = new PdfDocument();
                // A 595 x 842 page, which is A4 in PostScript points. The content spans x 40 to
                // 555, leaving 40-point side margins.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas canvas = page.getCanvas();

                Paint paint = new Paint();
                paint.setTextSize(16);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                canvas.drawText(Strings.get("app_name"), 40, 60, paint);

                canvas.drawText("Sicherungsschlüssel", 40, 100, paint);

                String date = sdf.format(new Date());
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                paint.setTextSize(12);
                // 555 - 140 = 415, so the date starts 140 points left of the right margin, on the
                // same baseline as the app name.
                int dateX = 555 - 140;
                canvas.drawText(date, dateX, 60, paint);

                paint.setStrokeWidth(2);
                // A 2-point rule across the full content width, under the title.
                canvas.drawLine(40, 120, 555, 120, paint);

                if (qrCodeBitmap != null) {
                    Rect srcRect = new Rect(0, 0, qrCodeBitmap.getWidth(), qrCodeBitmap.getHeight());
                    // The QR code is scaled into a 200 x 200 box at (40, 150), so it ends at y
                    // 350.
                    Rect dstRect = new Rect(40, 150, 40 + 200, 150 + 200);
                    canvas.drawBitmap(qrCodeBitmap, srcRect, dstRect, null);
                }

                TextPaint textPaint = new TextPaint(paint);
                // Width 555 - 40 - 40 = 475 points; StaticLayout wraps the long encoded key, which
                // drawText would not do.
                StaticLayout keyTextLayout = new StaticLayout(base64Key, textPaint, 555 - 40 - 40, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
                canvas.save();
                // Translated to y 380, which is 30 points below the QR box; save and restore keep
                // this offset from affecting later drawing.
                canvas.translate(40, 380);
                keyTextLayout.draw(canvas);
                canvas.restore();

                String hint = Strings.get("security_key_important_hint");
                StaticLayout hintLayout = new StaticLayout(hint, textPaint, 555 - 40 - 40, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
                canvas.save();
                // The hint starts 40 points below the wrapped key text, so a longer key pushes the
                // hint further down the page.
                canvas.translate(40, 380 + keyTextLayout.getHeight() + 40);
                hintLayout.draw(canvas);
                canvas.restore();

                document.finishPage(page);
                // The document is written and closed before the copy to Downloads, so the copy
                // sees the complete file.
                document.writeTo(fos);
                document.close();

                // API 29 and later store the copy through MediaStore; older versions copy the file
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Utils.saveToDownloadsWithMediaStore(file, getContentResolver(), "application/pdf");
                } else {
                    Utils.saveToDownloadsWithFile(file);
                }

                // PDF öffnen – muss auf Main-Thread passieren
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The viewer gets a FileProvider URI for the file in the app's external files
                    // directory, not the Downloads copy; the read-grant flag lets it open that
                    // URI.
                    Uri uri = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.uin.fileprovider", file);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(Intent.createChooser(intent, "PDF-Datei öffnen mit..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "Kein PDF-Datei-Programm gefunden", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error creating PDF: " + e.getMessage());
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Fehler beim Erstellen der PDF-Datei: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }


    /**
     * Request code 100 is also used by startQRScan, so onActivityResult cannot tell which child
     * activity returned.
     */
    private void inputSecureKeyAsText() {
        Intent intent = new Intent(this, SettingsSecurityKeyManualInputActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success is result code 1, which equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1);
        // either child must return exactly 1 for the dialog to appear.
        if (requestCode == 100 && resultCode == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Strings.get("security_key_import_success"));
            builder.setTitle(Strings.get("security_key_import_success_title"));
            builder.setNegativeButton(R.string.alert_dialog_ok, null);
            builder.show();
        }
    }

    private void startQRScan() {
        Intent intent = new Intent(this, SettingsSecurityKeyScanActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * Returns true unconditionally.
     */
    @Override
    public boolean isAllowed() {
        return true;
    }

    /**
     * Describes one entry in the security section. classname records this class's name, and name
     * is a string key.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> listInfos = new ArrayList<>();

        ListInfo listInfo = new ListInfo();
        listInfo.icon = "\uE0DA";
        listInfo.name = "security_key";
        listInfo.group = "section_security";

        listInfo.classname = getClass().getName();

        listInfos.add(listInfo);
        return listInfos;
    }

    /**
     * getClass() resolves to this class, so clicking the entry starts a new instance of this
     * screen from the hosting fragment.
     */
    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, getClass());
        fragment.startActivity(intent);
    }

    /**
     * Long clicks do nothing.
     */
    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }

    /**
     * Besides the superclass call, this only logs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ks:", "disposing...");
    }

    /**
     * Writes the image as cache/images/qr_code.png and returns a FileProvider URI for it, or null
     * if an IOException occurs. The quality value has no effect on PNG output.
     */
    private Uri saveImage(Bitmap image) {
        File cachePath = new File(getCacheDir(), "images");
        Uri imPath = null;

        try {
            // The mkdirs result is not checked; a directory that already exists is fine, and a
            // failed write is caught below.
            cachePath.mkdirs();
            File imagePath = new File(cachePath, "qr_code.png");
            FileOutputStream stream = new FileOutputStream(imagePath);
            image.compress(Bitmap.CompressFormat.PNG, 90, stream);
            stream.flush();
            stream.close();
            imPath = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.uin.fileprovider", imagePath);
        } catch (IOException e) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }

        return imPath;
    }

    /**
     * The first pass lays out the whole Yoga tree at the given pixel size and applies the computed
     * frames to the views.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);

        root.apply();
    }

    /**
     * Runs the same calculate-and-apply as the first pass; refreshLayout also calls this with the
     * root view's current size.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);

        root.apply();
    }

    /**
     * Any denied permission returns at once, before the superclass call. If all are granted,
     * including the case of an empty grantResults array where the loop does not run, the scan
     * starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_GRANT_QRCODESCAN_PERMISSIONS) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            startQRScan();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
