/*
 * Builds a white row with a group's title, set once in the constructor, and a state label after it
 * that only setState fills. The 1dp bottom margin leaves a thin gap between stacked rows. Until
 * setState is called, the state label shows nothing.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.forms.FormGroup;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/**
 * A group's row in the overview: its title and a mark, a check when the group is complete, else
 * a chevron, red when errors are marked.
 */
public class FormGroupRow extends YLayout {
    /**
     * Public so that the overview renderer can read the group's complete flag when it refreshes
     * the rows.
     */
    public final FormGroup group;
    private final TextLayout titleLbl;
    private final TextLayout stateLbl;

    public FormGroupRow(FormGroup group, Context context) {
        super(context);
        this.group = group;
        view.setBackgroundColor(Color.WHITE);
        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(14));
        setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(1));

        titleLbl = new TextLayout(context);
        titleLbl.applyStyles("label.black");
        titleLbl.setFlex(1f);
        titleLbl.setText2(group.title);
        appendChild(titleLbl);

        stateLbl = new TextLayout(context);
        stateLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));
        appendChild(stateLbl);
    }

    public void setState(boolean complete, boolean markAsError) {
        stateLbl.setText2(complete ? "\ue5ca" : "\ue315");
        // complete takes precedence: a complete group is never red, whatever markAsError says; an
        // incomplete one is red with markAsError and light gray without it.
        stateLbl.applyStyles(complete ? "label.icon.colored" : markAsError ? "label.icon.red" : "label.icon.lightGray");
        // The title turns red only for an incomplete group while errors are marked.
        titleLbl.applyStyles(!complete && markAsError ? "label.red" : "label.black");
        stateLbl.dirty();
    }
}
