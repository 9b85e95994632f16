/*
 * Shows a form row with a caption and an icon that, when tapped, starts the activity named after
 * its ButtonField. setField writes the caption from a "nform_" string key into captionLbl.
 * captionLbl is only made in createUI, which Control runs on attachment, so the control must be
 * attached before setField.
 */
package com.elbetec.praxis_app.form.control;

import i18n.Strings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.ButtonField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

public class ButtonControl extends Control {
    @Override
    public void setField(Field field) {
        super.setField(field);
        this.captionLbl.setText2(Strings.get("nform_"+this.field.name));
    }

    private TextLayout captionLbl;
    String TAG = "ButtonControl";



    public ButtonControl(final Context context) {
        super(context);

    }

    @Override
    protected void createUI() {
        super.createUI();

        YLayout layout = getLayout();

        // 16dp side padding and 10dp top and bottom; the row direction keeps caption and icon side
        // by side.
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        layout.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        layout.setPadding(YogaEdge.TOP, LayoutDimens.dp(10));

        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);

        this.captionLbl = new TextLayout(getContext());
        this.captionLbl.applyStyles("label");
        this.captionLbl.setMargin(YogaEdge.RIGHT,LayoutDimens.dp(10));
        this.getLayout().appendChild(this.captionLbl);

        // Flex 1 lets the caption take whatever width the icon leaves.
        this.captionLbl.setFlex(1);

        TextLayout icon = new TextLayout(getContext());

        icon.applyStyles("label.icon.gray");
        this.getLayout().appendChild(icon);

        icon.setWidth(LayoutDimens.dp(24));
        icon.setHeight(LayoutDimens.dp(24));
        // The negative margin pulls the icon 8dp into the right padding.
        icon.setMargin(YogaEdge.RIGHT,LayoutDimens.dp(-8));

        icon.setText2("");

        this.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                Log.d(TAG,"click, click, click");

                // Only a ButtonField leads anywhere; any other field makes taps do nothing.
                if (field == null || !(field instanceof ButtonField)) { return; }

                ButtonField f = (ButtonField)field;

                // For field name "changePassword" this gives "ChangePasswordActivity", which alone
                // gets the account.activities package prefix; other names reach Class.forName
                // without a package.
                String name = StringHelper.ucfirst(f.name)+"Activity";

                if (name.equals("ChangePasswordActivity")) {
                    name = "com.elbetec.praxis_app.account.activities."+name;
                }

                Log.d(TAG, "Name: " +name);

                // A missing class or a context that is not an Activity ends in the catch and is
                // only logged; request code 1 comes back to that activity's onActivityResult.
                try {
                    Class<?> cls = Class.forName(name);
                    Intent i= new Intent(getContext(), cls);
                    ( (Activity) getContext()).startActivityForResult(i,1);
                }
                catch (Exception ex) {
                    Log.d(TAG,ex.toString());

                }
            }

        });

    }
}
