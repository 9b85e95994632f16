/*
 * Shows a form row with a caption and a toggle icon backed by the field's string value "true" or
 * "false". Tapping flips the value, swaps icon and style, and emits the new value on
 * changedFieldsObservable. setField sets the starting icon and the caption, turning captions that
 * contain href= into tappable links. It uses views made in createUI, so it must come after
 * attachment.
 */
package com.elbetec.praxis_app.form.control;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

public class CheckboxControl extends Control {

    /**
     * Caption.
     */
    private TextLayout captionLbl;
    private TextLayout iconLbl;

    /**
     * Emits the field's new value after each tap; as a PublishSubject it delivers only to
     * observers already subscribed.
     */
    public PublishSubject<String> changedFieldsObservable = PublishSubject.create();



    /**
     * Constructor.
     *
     * @param context Context
     */
    public CheckboxControl(final Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();

        final YLayout layout = this.getLayout();

        layout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        layout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));

        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);

        this.captionLbl = new TextLayout(this.getContext());
        this.captionLbl.applyStyles("label.black");
        this.getLayout().appendChild(this.captionLbl);

        this.captionLbl.setFlex(1);
        this.captionLbl.setMargin(YogaEdge.RIGHT,LayoutDimens.dp(10));

        this.iconLbl = new TextLayout(this.getContext());
        this.iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        iconLbl.setText2("\ue835");
        this.getLayout().appendChild(iconLbl);

        // Fixed 32dp width, and the -4dp right margin draws the icon partly into the row padding.
        this.iconLbl.setWidth(LayoutDimens.dp(32));
        this.iconLbl.setMargin(YogaEdge.RIGHT,LayoutDimens.dp(-4));


        this.setOnClickListener(view -> {
            if (field != null) {

                // Any value other than "true", including "false", becomes "true".
                if (field.value.equals("true")) {
                    field.value = "false";
                    iconLbl.setText2("\ue835");
                    iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");

                } else {
                    field.value = "true";
                    iconLbl.setText2("\ue834");
                    iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
                }
                changedFieldsObservable.onNext(this.field.value);

            }
        });

    }

    @Override
    public void setField(final Field field) {
        super.setField(field);
        // Only "false" shows the unchecked icon; every other value shows the checked one.
        if (this.field.value.equals("false")) {
            iconLbl.setText2("\ue835");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        } else {
            iconLbl.setText2("\ue834");
            iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
        }

        if (field.getCaption().contains("href=")) {
            // detectLinks builds the link spans, and linkifyHtml makes them clickable on the
            // caption's TextView.
            Spanned s = StringHelper.detectLinks(field.getCaption());

            this.captionLbl.setText2(s);

            BetterLinkMovementMethod l = BetterLinkMovementMethod.linkifyHtml(this.captionLbl.getTextView());


            // "local:" links open the bundled text view instead of a browser
            l.setOnLinkClickListener((view, url) -> {
                if (url.startsWith("local:")) {
                    // For "local:terms" the activity receives view_url "terms".
                    String url1 = url.replace("local:","");
                    Intent i=new Intent(getContext(), TextViewActivity.class);
                    i.putExtra("view_url",url1);
                    getContext().startActivity(i);
                    return true;
                }
                // Returning false leaves every other link to the movement method's default
                // handling.
                return false;
            });


        } else {
            this.captionLbl.setText2(field.getCaption());
        }
    }

}
