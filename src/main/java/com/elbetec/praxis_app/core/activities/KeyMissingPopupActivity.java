/*
 * Shows a scrollable screen saying the security key cannot be used, with recovery controls whose
 * visibility follows the keystore's reported state. onCreate builds a Yoga layout tree under the
 * inherited root: a header, a white status box, four hidden buttons and a skip caption. It then
 * subscribes to the KeystoreService subject; each event hides the controls and reveals those
 * matching the event's state, or finishes the activity when the key can be used. Button handlers
 * open the scan or manual input screens, create a new key, or check connectivity and then the
 * remote keystore status. Every Rx subscription goes into one CompositeDisposable that onDestroy
 * disposes, and the layout is recomputed on the first pass, on every size change and after each
 * keystore event.
 */
package com.elbetec.praxis_app.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyManualInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyScanActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import network.ReachabilityService;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;


/**
 * Relies on ToolbarActivity for toolbar, root, progress-free layout hooks and
 * requestPermissionsOld; this class only fills root and reacts to keystore events.
 */
public class KeyMissingPopupActivity extends ToolbarActivity {
    protected static final String TAG = "tab:";

    /**
     * Holds the keystore subject subscription plus one subscription per key creation or recheck
     * tap. After onDestroy disposes it, RxJava's CompositeDisposable disposes anything added later
     * straight away, so a late tap cannot leave a live stream behind.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "disposing in KeyMissingPopupActivity...");
        // Disposing here stops keystore events and pending results from touching views or dialogs
        // of a destroyed activity.
        this.disposable.dispose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("security_key"));
        // No up arrow is offered; the screen is left through the skip caption or when a keystore
        // event reports a usable key.
        toolbar.setDisplayHomeAsUpEnabled(false);

        final ScrollView scrollView = new ScrollView(this);
        final YLayout scrollLayout = new YLayout(scrollView);
        // Flex 1 makes the scroll wrapper take the remaining root height, so the canvas scrolls
        // when it is taller than the screen.
        scrollLayout.setFlex(1);
        root.appendChild(scrollLayout);

        YLayout canvas = new YLayout(this);
        scrollLayout.appendChild(canvas);
        canvas.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));

        // Informative header
        TextLayout infoHeader = new TextLayout(this);
        canvas.appendChild(infoHeader);
        infoHeader.applyStyles("label.colored.uppercased");
        infoHeader.setText2(Strings.get("ks_key_missing_header"));
        infoHeader.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        infoHeader.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));

        // White box
        YLayout whiteBox = new YLayout(this);
        canvas.appendChild(whiteBox);
        whiteBox.view.setBackgroundColor(Color.WHITE);
        whiteBox.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));
        whiteBox.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        // Status text
        TextLayout statusText = new TextLayout(this);
        whiteBox.appendChild(statusText);
        statusText.applyStyles("label.black.centered");
        // Starts empty and hidden only by state; the keystore handler fills it per event.
        statusText.setText2("");
        statusText.setWidthPercent(100);
        // Full width but capped: on a 900dp wide box the text is 600dp wide and centered by the
        // next line.
        statusText.setMaxWidth(LayoutDimens.dp(600));
        statusText.setAlignSelf(YogaAlign.CENTER);

        // Important hint
        TextLayout importantHint = new TextLayout(this);
        whiteBox.appendChild(importantHint);
        importantHint.applyStyles("label.red");
        importantHint.setText2(Strings.get("security_key_important_hint"));
        importantHint.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));

        // Button column
        YLayout buttonColumn = new YLayout(this);
        canvas.appendChild(buttonColumn);
        buttonColumn.setAlignSelf(YogaAlign.CENTER);
        buttonColumn.setWidthPercent(100);
        // Same capping as the status text: buttons stretch to 100% up to 392dp, minus 16dp padding
        // on each side.
        buttonColumn.setMaxWidth(LayoutDimens.dp(392));
        buttonColumn.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        buttonColumn.setPadding(YogaEdge.TOP, LayoutDimens.dp(20));
        buttonColumn.setFlexDirection(YogaFlexDirection.COLUMN);

        // Button SCAN qr code
        GreenButton btnNewSecKey = new GreenButton(this);
        YLayout btnNewSecKeyLayout = new YLayout(btnNewSecKey);
        buttonColumn.appendChild(btnNewSecKeyLayout);
        btnNewSecKeyLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        // Hidden until an event reports CANNOTDECRYPT.
        btnNewSecKeyLayout.setDisplay(YogaDisplay.NONE);
        btnNewSecKey.setCaption(Strings.get("ks_scan_new_key"), false);
        btnNewSecKey.setOnClickListener(view -> {
            // Without the QR permissions the tap only requests them and returns;
            // onRequestPermissionsResult starts the scan once every permission is granted.
            if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS)) {
                String[] requiredPermissions = TeleMedOVSService.QRCODE_PERMISSIONS;
                this.requestPermissionsOld(requiredPermissions, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
                return;
            }

            startQRScan();
        });

        // Button INPUT security keys
        GreenButton btnInputSecKey = new GreenButton(this);
        YLayout btnInputSecKeyLayout = new YLayout(btnInputSecKey);
        buttonColumn.appendChild(btnInputSecKeyLayout);
        btnInputSecKeyLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        // Revealed only for CANNOTDECRYPT, and the event handler never hides it again, so once
        // shown it stays visible for later events.
        btnInputSecKeyLayout.setDisplay(YogaDisplay.NONE);
        btnInputSecKey.setCaption(Strings.get("ks_input_key_btn"), false);
        btnInputSecKey.setOnClickListener(view -> this.inputSecureKeyAsText());

        // Button create NEW security keys
        GreenButton btnCreateNewSecKey = new GreenButton(this);
        YLayout btnCreateNewSecKeyLayout = new YLayout(btnCreateNewSecKey);
        buttonColumn.appendChild(btnCreateNewSecKeyLayout);
        btnCreateNewSecKeyLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        // Revealed for CANNOTDECRYPT and CORRUPT.
        btnCreateNewSecKeyLayout.setDisplay(YogaDisplay.NONE);
        btnCreateNewSecKey.setCaption(Strings.get("ks_create_new_key"), false);
        btnCreateNewSecKey.setOnClickListener(view -> {
            Log.d(TAG, "ks: create new key button clicked");

            // Key creation starts only from the OK button of this confirmation; the cancel button
            // has a null listener, so it just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(Strings.get("ks_confirm_key_creation_title") +
                    "\n" + Strings.get("ks_confirm_key_creation"));

            builder.setPositiveButton(Strings.get("ok"), (dialog, which) -> {
                dialog.dismiss();
                // Kept in a field rather than a local because the creation callbacks run later and
                // must find it to dismiss it.
                progressDialog = ProgressDialog.show(view.getContext(), "", Strings.get("ks_creating_new_key"));

                KeystoreService keystoreService = ServiceLocator.getInstance().get(KeystoreService.class);
                // take(1) limits the key creation stream to its first emission. The work runs on the
                // Schedulers.io() scheduler and results come back on AndroidSchedulers.mainThread()
                // before touching dialogs.
                // The subscription is added to the composite so it ends with the activity.
                Disposable disposableCreateKey = keystoreService.createNewKey()
                        .take(1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(/** onNext */s -> {
                                Log.d(TAG, "ks: creating new key result: " + s);
                                // The guard covers the dialog already being gone, for example when
                                // the user dismissed it before the result arrived.
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            },
                            /** onError */e -> {
                                Log.d(TAG, "ks: got some error: " + e.getMessage());
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();

                                AlertDialog.Builder builderError = new AlertDialog.Builder(this);
                                builderError.setTitle(Strings.get("ks_create_key_error"));
                                // The raw exception message is shown as the dialog body, under a
                                // localized title.
                                builderError.setMessage(e.getMessage());

                                builderError.setPositiveButton(Strings.get("ok"), (dial, w) -> dial.dismiss());
                                builderError.show();
                            },
                            /** onComplete*/() -> {
                                // Only logs; this screen closes solely in the keystore subject
                                // handler, when an event reports canBeUsed.
                                Log.d(TAG, "ks: creating new key finished");
                            }
                        );

                disposable.add(disposableCreateKey);
            });

            builder.setNegativeButton(Strings.get("cancel"), null);

            builder.show();
        });

        // Button recheck KEYSTORE
        GreenButton btnRecheckKeystore = new GreenButton(this);
        YLayout btnRecheckKeystoreLayout = new YLayout(btnRecheckKeystore);
        buttonColumn.appendChild(btnRecheckKeystoreLayout);
        btnRecheckKeystoreLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        // Revealed for SECRETKEYMISSING, SECRETKEYPRESENT, CANNOTDECRYPTOLD and CORRUPTOLD.
        btnRecheckKeystoreLayout.setDisplay(YogaDisplay.NONE);
        btnRecheckKeystore.setCaption(Strings.get("ks_recheck_keystore"), false);
        btnRecheckKeystore.setOnClickListener(view -> {
            // The local progress dialog is captured by both result callbacks, so each tap
            // dismisses its own dialog.
            final ProgressDialog progress = ProgressDialogHelper.show(this,
                    Strings.get("progress_dialog_generic_message"));

            // get the reachability service
            ReachabilityService svcReachibility = (ReachabilityService)ServiceLocator.getInstance().get(ReachabilityService.class);

            // This subscription is added to the composite, so it is disposed in onDestroy.
            // Each tap starts a new one while the progress dialog is shown.
            disposable.add(svcReachibility
             .observeStatus()
             .take(1)
             .subscribeOn(Schedulers.io())
             .map(data -> {
                 ReachabilityService.ReachabilityStatus status = (ReachabilityService.ReachabilityStatus)data;
                 // A disconnected status becomes an error carrying the localized no-internet text,
                 // so checkRemoteStatusRX is never called offline and the error dialog below shows
                 // that text.
                 if (!status.isConnected()) {
                     throw new RuntimeException(Strings.get("ks_no_internet"));
                 }

                 // Passing the service on lets flatMap replace the single reachability value with
                 // the remote status stream.
                 return ((KeystoreService)ServiceLocator.getInstance().get(KeystoreService.class));
             })
             .flatMap(ks -> ((KeystoreService)ks).checkRemoteStatusRX())
             .observeOn(AndroidSchedulers.mainThread())
             .subscribe(
                /** onNext */data -> {
                    String status = (String)data;
                    Log.d(TAG, "rx: normal result: " + status);
                    // Success only logs and dismisses the progress; the visible controls change
                    // only when the keystore subject emits.
                    ProgressDialogHelper.dismiss(progress);
                },
                /** onError */data -> {
                    Throwable e = (Throwable)data;
                    Log.d(TAG, "rx: error result: " + e.getMessage());
                    ProgressDialogHelper.dismiss(progress);

                    // Show error message in dialog
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
                    // The dialog shows whatever message the error carries, either the no-internet
                    // text from the map step or one from the remote check.
                    alertDialog.setMessage(e.getMessage());

                    alertDialog.setPositiveButton(Strings.get("ok"), (dialog, which) -> dialog.dismiss());
                    alertDialog.show();
                }
            ));
        });

        // Caption SKIP key usage
        CaptionLayout skipSecKeyUsage = new CaptionLayout(this);
        skipSecKeyUsage.setCaption(Strings.get("ks_skip_using_key"), false);
        skipSecKeyUsage.applyCaptionStyles("label.darkColored.centered");
        // CaptionLayout exposes its YLayout so the caption can sit in the button column like the
        // buttons.
        YLayout secKeyNotificationLayout = skipSecKeyUsage.getLayout();
        buttonColumn.appendChild(secKeyNotificationLayout);
        secKeyNotificationLayout.setAlignSelf(YogaAlign.CENTER);
        secKeyNotificationLayout.setHeight(LayoutDimens.dp(40));
        secKeyNotificationLayout.setMargin(YogaEdge.TOP, LayoutDimens.dp(5));
        secKeyNotificationLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        // Leaves the screen without changing the keystore.
        skipSecKeyUsage.setOnClickListener(view -> this.finish());

        // Keystore service indication
        KeystoreService keystoreService = ServiceLocator.getInstance().get(KeystoreService.class);
        // Results are delivered on AndroidSchedulers.mainThread() because the handler touches views.
        // The subscription is kept in the composite so onDestroy stops further events reaching a
        // finished activity.
        Disposable disposable1 = keystoreService.getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // Every event starts by resetting the controls, so what stays visible depends
                    // only on the latest state, never on earlier events.
                    Log.d(TAG, "got keystore event in KeyMissingPopupActivity");
                    // hide the status text and all buttons except the input one
                    btnNewSecKeyLayout.setDisplay(YogaDisplay.NONE);
                    btnCreateNewSecKeyLayout.setDisplay(YogaDisplay.NONE);
                    btnRecheckKeystoreLayout.setDisplay(YogaDisplay.NONE);
                    statusText.setDisplay(YogaDisplay.NONE);
                    // Clearing the text matters for CORRUPT, which reveals a button but sets no
                    // status text.
                    statusText.setText2("");

                    // finish does not return from the handler; the state checks below still run
                    // for the same event.
                    if (event.canBeUsed()) {
                        this.finish();
                    }

                    // A missing and a present secret key get the same message and recheck option.
                    if (event.state == KeystoreService.State.SECRETKEYMISSING) {
                        statusText.setText2(Strings.get("ks_wo_internet"));
                        statusText.setDisplay(YogaDisplay.FLEX);
                        btnRecheckKeystoreLayout.setDisplay(YogaDisplay.FLEX);
                    }

                    if (event.state == KeystoreService.State.SECRETKEYPRESENT) {
                        statusText.setText2(Strings.get("ks_wo_internet"));
                        statusText.setDisplay(YogaDisplay.FLEX);
                        btnRecheckKeystoreLayout.setDisplay(YogaDisplay.FLEX);
                    }

                    if (event.state == KeystoreService.State.CANNOTDECRYPT) {
                        statusText.setText2(Strings.get("ks_cannot_decrypt"));
                        statusText.setDisplay(YogaDisplay.FLEX);
                        // Display the scan, input and create buttons
                        btnNewSecKeyLayout.setDisplay(YogaDisplay.FLEX);
                        btnInputSecKeyLayout.setDisplay(YogaDisplay.FLEX);
                        btnCreateNewSecKeyLayout.setDisplay(YogaDisplay.FLEX);
                    }

                    if (event.state == KeystoreService.State.CANNOTDECRYPTOLD) {
                        statusText.setText2(Strings.get("ks_cannot_decrypt_old"));
                        statusText.setDisplay(YogaDisplay.FLEX);
                        btnRecheckKeystoreLayout.setDisplay(YogaDisplay.FLEX);
                    }

                    // CORRUPT offers only key creation; the status text stays hidden and empty.
                    if (event.state == KeystoreService.State.CORRUPT) {
                        btnCreateNewSecKeyLayout.setDisplay(YogaDisplay.FLEX);
                    }

                    if (event.state == KeystoreService.State.CORRUPTOLD) {
                        statusText.setText2(Strings.get("ks_cannot_decrypt_old"));
                        statusText.setDisplay(YogaDisplay.FLEX);
                        btnRecheckKeystoreLayout.setDisplay(YogaDisplay.FLEX);
                    }

                   // Display changes made above only reach the screen after the Yoga tree is
                   // recalculated and applied.
                   this.refreshLayout();
                });
        this.disposable.add(disposable1);

        // -------------------------------------
        // handle display
        this.attachLayoutListeners();

        /** Be sure to add the layout on your Activity content view */
        addContentView(root.view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }


    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

        // Computes the Yoga layout for the measured size, then apply pushes the computed frames to
        // the Android views; onLayoutChange repeats the same two steps.
        root.calculateLayout(width, height);
        root.apply();
    }


    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Shared between the creation confirmation and its Rx callbacks; only the key creation flow
     * sets it.
     */
    private ProgressDialog progressDialog;


    //========================================================================
    // QR Scan

    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;


    private void refreshLayout() {
        // Re-runs the layout at the root view's current size, the same path a real size change
        // takes.
        this.onLayoutChange(this.root.view.getWidth(), this.root.view.getHeight());
    }

    private void startQRScan() {
        Intent intent = new Intent(this, SettingsSecurityKeyScanActivity.class);
        // The scan and manual input screens are both started with request code 100.
        startActivityForResult(intent, 100);
    }

    private void inputSecureKeyAsText() {
        Intent intent = new Intent(this, SettingsSecurityKeyManualInputActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the QR permission request is handled here; other codes are left to the superclass
        // call above.
        if (requestCode == KeyMissingPopupActivity.REQUEST_GRANT_QRCODESCAN_PERMISSIONS) {
            // Check if all permissions are granted
            for (int grantResult : grantResults) {
                // A single denied permission ends the handling without scanning; the scan starts
                // only when no entry reports a denial.
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            this.startQRScan();
        }
    }


}
