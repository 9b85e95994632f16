/*
 * Scans a single QR code and hands its text back to the calling activity. The camera view fills an
 * absolutely positioned overlay that covers root and is drawn above the other content. The camera
 * starts in onStart and onResume and stops in onPause. On the first decoded code the listener
 * turns decoding off, hides the overlay, stores the text under QR_RESULT_KEY with result code 1
 * and finishes.
 */
package com.elbetec.praxis_app.core.activities;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.YLayout;

public class QRScanController extends ToolbarActivity {

  /**
   * Callers read the scanned text from the result intent under this key.
   */
  public static final String QR_RESULT_KEY = "qr_code_result";

  private QRCodeReaderView qrCodeReaderView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    YLayout vlayout = new YLayout(this);
    root.appendChild(vlayout);
    vlayout.setFlex(1f);
    vlayout.setFlexDirection(YogaFlexDirection.COLUMN);
    vlayout.setAlignItems(YogaAlign.CENTER);
    vlayout.setJustifyContent(YogaJustify.CENTER);
    vlayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));


    YLayout overlayLayout = new YLayout(this);
    root.appendChild(overlayLayout);
    StyleManager.getInstance().applyStyles(overlayLayout.view, ".lightbox_bg");
    overlayLayout.show();
    overlayLayout.setDisplay(YogaDisplay.FLEX);
    // Absolute positioning with offset 0 on all four edges stretches the overlay over the whole of
    // root, independent of the column above.
    overlayLayout.setPositionType(YogaPositionType.ABSOLUTE);
    overlayLayout.setPosition(YogaEdge.VERTICAL, 0);
    overlayLayout.setPosition(YogaEdge.HORIZONTAL, 0);
    overlayLayout.setAlignItems(YogaAlign.STRETCH);
    overlayLayout.setFlexDirection(YogaFlexDirection.COLUMN);
    overlayLayout.setJustifyContent(YogaJustify.CENTER);
    // translationZ 200 draws the overlay above its siblings.
    overlayLayout.view.setTranslationZ(200);



    // camera view:

    qrCodeReaderView = new QRCodeReaderView(this);
    qrCodeReaderView.setAutofocusInterval(2000L);
    // The camera is stopped right after the view is created; the lifecycle methods below start and
    // stop it.
    qrCodeReaderView.stopCamera();

    YLayout qrCodeLayout = new YLayout(qrCodeReaderView);
    overlayLayout.appendChild(qrCodeLayout);
    qrCodeLayout.setFlex(1.0f);

    // register callback:

    qrCodeReaderView.setQRDecodingEnabled(true);
    qrCodeReaderView.setOnQRCodeReadListener((text, points) -> {
      // Decoding is turned off first so that frames arriving after this one do not invoke the
      // listener again and deliver a second result.
      qrCodeReaderView.setQRDecodingEnabled(false);

      overlayLayout.setDisplay(YogaDisplay.NONE);
      QRScanController.this.root.calculateForActivity(this);
      QRScanController.this.root.apply();

      Intent result = new Intent();
      result.putExtra(QR_RESULT_KEY, text);

      // The result code is 1, not RESULT_OK (which is -1), so callers have to compare against 1 to
      // detect a scan.
      setResult(1, result);
      finish();
    });


    attachLayoutListeners();
    addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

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

  @Override
  protected void onPause() {
    Log.d(TAG, "pause - stopping camera");
    // stop the camera when the activity is put in the background
    qrCodeReaderView.stopCamera();

    super.onPause();
  }

  /**
   * The camera starts in onStart and again in onResume, since onPause stops it and a pause need not
   * be followed by a stop.
   */
  @Override
  protected void onStart() {
    super.onStart();
    qrCodeReaderView.startCamera();
  }

  @Override
  protected void onResume() {
    super.onResume();
    qrCodeReaderView.startCamera();
  }
}
