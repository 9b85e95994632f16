/*
 * Shows the caption above a centred RatingBar in a white card. A rating chosen by the user is
 * written to the form at once as a whole-number string. The bar itself is set from the field only
 * when applyField is asked to write values. For a locked field the bar is an indicator only.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.widget.RatingBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/** A rating in whole stars, 1 to the field's max (5 without one); the answer is the number. */
public class RadioRateView extends FieldView {
    private final TextLayout captionLbl;
    private final RatingBar bar;

    public RadioRateView(FormField field, Context context) {
        super(field, context);
        YLayout card = new YLayout(context);
        card.view.setBackgroundColor(Color.WHITE);
        card.setPadding(YogaEdge.ALL, LayoutDimens.dp(16));
        appendChild(card);
        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.black");
        card.appendChild(captionLbl);
        bar = new RatingBar(context);
        // A max property sets the number of stars, otherwise 5; the box below is sized from this
        // count.
        bar.setNumStars(field.properties.containsKey("max") ? Integer.parseInt(field.properties.get("max")) : 5);
        bar.setStepSize(1f);
        bar.setIsIndicator(field.locked);
        // fromUser is false for setRating in applyField, so refreshing the view never writes a
        // value back.
        bar.setOnRatingBarChangeListener((b, rating, fromUser) -> {
            if (fromUser) {
                getField().getForm().setFieldValue(getField().name, String.valueOf((int) rating));
            }
        });
        YLayout barBox = new YLayout(bar);
        barBox.setAlignSelf(YogaAlign.CENTER);
        // 48dp per star: with 5 stars the box is 240dp wide and 48dp high.
        barBox.setWidth(LayoutDimens.dp(48) * bar.getNumStars());
        barBox.setHeight(LayoutDimens.dp(48));
        barBox.setMargin(YogaEdge.TOP, LayoutDimens.dp(8));
        card.appendChild(barBox);
        createErrorBlock(context);
    }

    @Override
    public void applyField(boolean validate, boolean writeValue) {
        super.applyField(validate, writeValue);
        captionLbl.setText2(getField().getNiceTitle());
        captionLbl.dirty();
        if (writeValue) {
            // A value that is not all digits, the empty value included, shows 0 stars.
            bar.setRating(getField().value.matches("\\d+") ? Integer.parseInt(getField().value) : 0);
        }
    }
}
