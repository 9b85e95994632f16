/*
 * Shows an error screen whose header and body text are looked up by the error code passed in the
 * Intent, plus the optional raw error message in red. Depending on the code it adds one action
 * button: for "410_error" a link to the app's store page, and for "503_error" or "600_error" a
 * button that ends the app process. Layout is computed on the first pass and again on each size
 * change.
 */
package com.elbetec.praxis_app.account.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import common.Strings;

public class BackendInfoActivity extends ToolbarActivity {

    /**
     * Intent extra keys the caller must use. The code selects the text keys and buttons, and the
     * message is shown verbatim.
     */
    public static final String EXTRA_ERROR_CODE    = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String errorCode    = getIntent().getStringExtra(EXTRA_ERROR_CODE);
        String errorMessage = getIntent().getStringExtra(EXTRA_ERROR_MESSAGE);

        // A missing code becomes empty, so the lookups use "header_" and "body_" and no button is
        // added; code "503_error", for example, uses "header_503_error" and "body_503_error".
        if (errorCode == null) {
            errorCode = "";
        }

        ScrollView scrlView = new ScrollView(this);
        YLayout scrlLo = new YLayout(scrlView);
        root.appendChild(scrlLo);

        YLayout contentYLayout = new YLayout(this);
        contentYLayout.setPadding(YogaEdge.TOP, LayoutDimens.dpToPx(30));
        contentYLayout.setPadding(YogaEdge.BOTTOM, LayoutDimens.dpToPx(20));
        contentYLayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(10));

        scrlLo.appendChild(contentYLayout);

        TextLayout header = new TextLayout(this);
        header.setText2(Strings.get("header_" + errorCode).toUpperCase());
        header.applyStyles("label.colored");
        header.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(20));
        header.setMargin(YogaEdge.BOTTOM, LayoutDimens.dpToPx(30));

        contentYLayout.appendChild(header);

        TextLayout msg = new TextLayout(this);
        msg.setText2(Strings.get("body_" + errorCode));
        msg.applyStyles("label.black");
        msg.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(20));

        contentYLayout.appendChild(msg);

        // Both null and empty messages are skipped, so no empty red label is added.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            TextLayout error = new TextLayout(this);
            error.setText2(errorMessage);
            error.applyStyles("label.red");
            error.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(20));
            error.setMargin(YogaEdge.TOP, LayoutDimens.dpToPx(10));

            contentYLayout.appendChild(error);
        }

        // The button is added only for this exact code string, since equals is case-sensitive.
        if (errorCode.equals("410_error")) {
            GreenButton btn = new GreenButton(this);
            btn.setCaption(Strings.get("to_google_play"), false);

            YLayout actionButton = btn.getLayout();
            actionButton.setAlignSelf(YogaAlign.CENTER);
            actionButton.setWidthPercent(100);
            actionButton.setMaxWidth(LayoutDimens.dpToPx(360));
            actionButton.setHeight(LayoutDimens.dpToPx(46));
            actionButton.setMargin(YogaEdge.TOP, LayoutDimens.dpToPx(30));

            contentYLayout.appendChild(actionButton);

            actionButton.view.setOnClickListener(view -> {
                String appPackageName = getPackageName();
                Log.d("gotoplay", "appPackageName: " + appPackageName);
                try {
                    // Tries the store app's market URI first. If no activity handles it, the catch
                    // opens the same page as a web URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });
        }

        // At most one action button appears, because the two conditions match different codes.
        if (errorCode.equals("503_error") || errorCode.equals("600_error")) {
            GreenButton btn = new GreenButton(this);
            btn.setCaption(Strings.get("close_app"), false);

            YLayout actionButton = btn.getLayout();
            actionButton.setAlignSelf(YogaAlign.CENTER);
            actionButton.setWidthPercent(100);
            actionButton.setMaxWidth(LayoutDimens.dpToPx(360));
            actionButton.setHeight(LayoutDimens.dpToPx(46));
            actionButton.setMargin(YogaEdge.TOP, LayoutDimens.dpToPx(30));

            contentYLayout.appendChild(actionButton);

            actionButton.view.setOnClickListener(view -> {
                // Ends this app's own process immediately, without finishing activities or running
                // further lifecycle callbacks.
                android.os.Process.killProcess(android.os.Process.myPid());
            });
        }

        attachLayoutListeners();

        // Adds the root view, filling the window, on top of the content ToolbarActivity has
        // already set.
        this.addContentView(root.view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Computes the root layout for the given size and applies it; onLayoutChange repeats this
     * whenever the size changes.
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
