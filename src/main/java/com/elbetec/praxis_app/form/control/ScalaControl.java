/*
 * Extends the slider control with a scale readout: a hidden subheader, then a row holding a 32dp
 * icon and a description label. UIBeforeSlider builds these views and UIAfterSlider installs the
 * seek bar listener that keeps them in step with the slider. Each slider position picks an icon, a
 * colour and a description from ScalaField's static lists at the same index. The position is also
 * stored as the field value.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ScalaField;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

public class ScalaControl extends SliderControl {

    public ScalaControl(Context context) {
        super(context);
    }

    private TextLayout painLbl;

    private TextLayout iconLbl;

    private TextLayout subheaderLbl;

    @Override
    protected void UIAfterSlider() {
        // Replaces any seek bar listener set earlier on the same slider.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Slider movement is ignored until a ScalaField is bound.
                if (field != null && field instanceof ScalaField) {
                    ScalaField scalaField = (ScalaField) field;
                    // Progress i indexes straight into ScalaField.icons, colors and descriptions,
                    // so each list needs an entry for every position the slider can reach.
                    iconLbl.setText2(ScalaField.icons.get(i));
                    iconLbl.getTextView().setTextColor(ScalaField.colors.get(i));
                    painLbl.setText2(ScalaField.descriptions.get(i));
                    // Stored as a decimal string; progress 3, for example, becomes "3".
                    scalaField.value = i + "";
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void UIBeforeSlider() {
        super.UIBeforeSlider();

        subheaderLbl = new TextLayout(getContext());
        subheaderLbl.applyStyles("label.black");
        subheaderLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutDimens.dpToPx(12));
        getLayout().appendChild(subheaderLbl);
        subheaderLbl.setMargin(YogaEdge.TOP, LayoutDimens.dpToPx(10));
        subheaderLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dpToPx(7));
        subheaderLbl.setDisplay(YogaDisplay.NONE);

        YLayout layout2 = new YLayout(getContext());
        getLayout().appendChild(layout2);

        layout2.setFlexDirection(YogaFlexDirection.ROW);
        layout2.setAlignItems(YogaAlign.CENTER);

        iconLbl = new TextLayout(getContext());
        iconLbl.applyStyles("label.iconCamera.bigIcon");
        layout2.appendChild(iconLbl);
        iconLbl.setWidth(LayoutDimens.dpToPx(32));
        iconLbl.setHeight(LayoutDimens.dpToPx(32));

        painLbl = new TextLayout(getContext());
        layout2.appendChild(painLbl);
        painLbl.setFlexGrow(1);
        painLbl.setFlexShrink(1);
        // The negative top margin lifts the description label by 3dp.
        painLbl.setMargin(YogaEdge.TOP, LayoutDimens.dpToPx(-3));
        painLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dpToPx(5));

    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        if (field instanceof ScalaField) {
            ScalaField scalaField = (ScalaField) field;
            // The subheader text comes from the ScalaField's subcaption.
            subheaderLbl.setText2(scalaField.subcaption);
        }
    }
}
