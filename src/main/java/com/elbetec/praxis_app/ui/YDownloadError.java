package com.elbetec.praxis_app.ui;

import common.Strings;

import android.content.Context;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/**
 * Shown in place of content that could not be downloaded: a hint and a retry button.
 */
public class YDownloadError extends YLayout {

    private final GreenButton retryBtn;

    public YDownloadError(Context context) {
        super(context);
        // Flex 1 with centred alignment and justification puts hint and button in the middle of
        // the free space.
        setFlex(1);
        setAlignItems(YogaAlign.CENTER);
        setJustifyContent(YogaJustify.CENTER);
        setPadding(YogaEdge.ALL, LayoutDimens.dp(20));

        TextLayout hint = new TextLayout(context);
        appendChild(hint);
        hint.setText2(Strings.get("download_error_hint"));
        hint.applyStyles("label.black.centered");
        hint.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(20));

        retryBtn = new GreenButton(context);
        retryBtn.setCaption(Strings.get("retry"));
        YLayout btnLo = retryBtn.getLayout();
        // Full width of the padded area on narrow screens, but never wider than 360 dp.
        btnLo.setWidthPercent(100);
        btnLo.setMaxWidth(LayoutDimens.dp(360));
        btnLo.setHeight(LayoutDimens.dp(46));
        // The button's layout is appended, not the button itself.
        appendChild(btnLo);
    }

    /**
     * Sets what the retry button does. The listener gets the button, marked busy; the caller
     * unsets that when its retry is done.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        retryBtn.setOnClickListener(v -> {
            // Busy is set before the listener runs, so a listener that finishes at once can still
            // clear it.
            retryBtn.setBusy(true);
            // A null listener only fails here, on the first tap, not when it is set.
            listener.onClick(v);
        });
    }
}
