/*
 * Shows a fixed help screen for the "aie" logbook type. It is a scrollable column with an
 * explanation header and intro paragraph, then a legend header, a legend intro and two icon rows
 * with the keys "tb" and "mb". A UIDelegate created with the key "aie" builds every header,
 * paragraph and row. The Yoga layout is recalculated on the first layout pass and on every size
 * change.
 */
package com.elbetec.praxis_app.lzd.aie.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.lzd.eczema.ui.UIDelegate;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;

import common.Strings;

public class ExplainActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbar.setTitle(Strings.get("lzd_type_aie"));

        ScrollView sv = new ScrollView(this);
        // The YLayout wraps a ScrollView. Together with flex 1 and scroll overflow this lets the
        // content grow taller than the screen.
        YLayout scrollLayout = new YLayout(sv);

        scrollLayout.setFlex(1);
        scrollLayout.setOverflow(YogaOverflow.SCROLL);
        scrollLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollLayout.setAlignItems(YogaAlign.STRETCH);

        root.appendChild(scrollLayout);

        YLayout content = new YLayout(this);
        scrollLayout.appendChild(content);

        // The delegate turns string keys into ready-styled header, paragraph and icon-row layouts
        // for the "aie" type.
        UIDelegate delegate = new UIDelegate(this, "aie");

        content.appendChild(delegate.createHeader("aie_explain_title"));

        YLayout aboutDefsContent = new YLayout(this);
        aboutDefsContent.view.setBackgroundColor(Color.WHITE);
        // White padded card that grows to fill the width available for the intro text.
        aboutDefsContent.configure((YLayout n) -> {
            n.setFlexGrow(1);
            n.setPadding(YogaEdge.ALL, LayoutDimens.dp(16));
        });
        content.appendChild(aboutDefsContent);
        aboutDefsContent.appendChild(delegate.createParagraph("aie_explain_intro"));

        content.appendChild(delegate.createHeader("aie_legend_title"));

        YLayout legend = new YLayout(this);
        legend.view.setBackgroundColor(Color.WHITE);
        legend.configure((YLayout n) -> {
            n.setFlexGrow(1);
            n.setPadding(YogaEdge.ALL, LayoutDimens.dp(16));
        });
        content.appendChild(legend);

        legend.appendChild(delegate.createParagraph("aie_legend_intro"));

        YLayout legendItems = new YLayout(this);
        legend.appendChild(legendItems);
        // Leaves space below the two legend rows at the end of the scroll content.
        legendItems.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(20));

        legendItems.appendChild(delegate.createRowWithIcon("tb"));
        legendItems.appendChild(delegate.createRowWithIcon("mb"));

        // Listeners are attached before the root view is added, so the first layout pass triggers
        // onFirstLayoutPass.
        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Computes the Yoga layout for the measured window size and applies it to the views.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        // Recomputes the layout whenever the available size changes.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
