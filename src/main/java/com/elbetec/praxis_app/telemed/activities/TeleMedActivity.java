/*
 * Lets the user scan a practice's QR code for a video consultation, open its link and see earlier
 * consultations. onCreate builds a scrolling column with a hint, a scan button and a list of
 * logged consultations, and starts the scanner at once. onActivityResult checks the scanned text,
 * logs it through TeleMedOVSService, redraws the list and opens the link. Every change to the list
 * is followed by a fresh layout pass over root.
 */
package com.elbetec.praxis_app.telemed.activities;

import common.Strings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.io.IOException;

/**
 * Telemedicine: the QR code that the practice hands out for a video consultation is scanned
 * (QRScanController, at once and again by the button); its link opens the consultation in the
 * browser and goes into the log of consultations, which the screen lists.
 */
public class TeleMedActivity extends ToolbarActivity {

    /**
     * Request code that pairs the scanner launches with the check in onActivityResult.
     */
    private static final int SCAN = 1;
    /**
     * Container for the log rows; showLog empties and refills it.
     */
    private YLayout logLo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("telemed_title"));

        YLayout scroll = new YLayout(new ScrollView(this));
        scroll.setFlex(1);
        root.appendChild(scroll);
        YLayout content = new YLayout(this);
        content.setPadding(YogaEdge.ALL, LayoutDimens.dp(16));
        scroll.appendChild(content);

        TextLayout hint = new TextLayout(this);
        hint.setText2(Strings.get("telemed_scan_hint"));
        hint.applyStyles("label.colored");
        hint.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(16));
        content.appendChild(hint);

        GreenButton scanBtn = new GreenButton(this);
        scanBtn.setCaption(Strings.get("corona_scan_new_key"), false);
        scanBtn.setOnClickListener(v -> startActivityForResult(new Intent(this, QRScanController.class), SCAN));
        YLayout scanLo = scanBtn.getLayout();
        scanLo.setHeight(LayoutDimens.dp(46));
        scanLo.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(20));
        content.appendChild(scanLo);

        logLo = new YLayout(this);
        content.appendChild(logLo);
        showLog();

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only on a fresh start, so the scanner does not open again when the activity is recreated
        // with saved state.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, QRScanController.class), SCAN);
        }
    }

    private void showLog() {
        // Clears the old rows first, so a second call after a new scan does not list entries
        // twice.
        logLo.removeChildren();
        for (String[] consultation : TeleMedOVSService.loadOVSLogbook()) {
            TextLayout entry = new TextLayout(this);
            entry.setText2(consultation[0] + "\n" + consultation[1]);
            entry.applyStyles("label.black");
            entry.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
            // Tapping a row opens that consultation's link again with ACTION_VIEW.
            entry.view.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(consultation[1]))));
            logLo.appendChild(entry);
        }
        // Rows added after the first pass are only placed once root's layout is calculated again
        // at its current size.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a scan result with result code 1 and data is handled; a cancelled scan does
        // nothing.
        if (requestCode != SCAN || resultCode != 1 || data == null) {
            return;
        }
        // String.valueOf turns a missing extra into the text "null", which then fails the https
        // check below and shows the invalid-code alert.
        String link = String.valueOf(data.getStringExtra(QRScanController.QR_RESULT_KEY)).trim();
        if (!link.startsWith("https://")) {
            showAlert(Strings.get("error"), Strings.get("telemed_code_invalid"));
            return;
        }
        // A failed save shows its message but does not stop the link from being listed and opened.
        try {
            TeleMedOVSService.addToOVSLogbook(link);
        } catch (IOException e) {
            showAlert(Strings.get("error"), e.getMessage());
        }
        showLog();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Root's size is only known from the first layout pass, so the Yoga layout is calculated
        // and applied there.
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
