/*
 * Builds a control stacking a caption, a hidden subheader, an empty row and a 32dp-high
 * AppCompatSeekBar in a padded column. setField sets the caption. For a SliderField it also maps
 * the field value to an index in scale.source, uses that index as the progress, limits progress to
 * the last index and, on the first call only, builds a tick mark and a label for each source
 * entry. UIAfterSlider installs a listener that, for a ScalaField, updates the icon, colour and
 * description from static lists indexed by progress and stores the index back as the field value.
 * Progress is therefore always an index into source, not the source value itself.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.form.field.SliderField;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

public class SliderBar extends Control {
    protected TextLayout captionLbl;

    protected AppCompatSeekBar slider;
    protected YLayout cont;
    public Field field;
    private TextLayout painLbl;
    private TextLayout iconLbl;
    /**
     * A non-empty list means the ticks were already built, so later setField calls reuse them even
     * if the new source has a different size.
     */
    private List<YLayout> ticks = new ArrayList<>();
    private TextLayout subheaderLbl;


    public SliderBar(Context context) {
        super(context);

        YLayout root = getLayout();
        root.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        root.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));
        root.setFlexDirection(YogaFlexDirection.COLUMN);

        // Layout on the upper part of the slider bar
        // Header and description of the slider control
        UIBeforeSlider();

        // adding a slider element to layout
        slider = new AppCompatSeekBar(getContext());
        slider.incrementProgressBy(1);
        // A provisional maximum; setField replaces it with source.size() - 1.
        slider.setMax(5000);
        slider.setProgressDrawable(getResources().getDrawable(R.drawable.abc_seek_bar_material));
        // Horizontal padding of 10dp insets the track and thumb from the control's edges.
        slider.setPadding(LayoutDimens.dp(10),LayoutDimens.dp(0),LayoutDimens.dp(10),LayoutDimens.dp(0));
        // SRC_ATOP tints only the drawn pixels of the thumb, so its shape is kept while it is
        // coloured blue.
        slider.getThumb().setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
        // The SeekBar is wrapped in a YLayout so it can join the Yoga tree with a fixed 32dp
        // height.
        YLayout contS = new YLayout(slider);
        root.appendChild(contS);
        contS.setHeight(LayoutDimens.dp(32));
    }

    /*
    Implementation of building specific layouts - specific for the slider
    elements
     */
    protected void UIBeforeSlider() {
        // The constructor calls this before the SeekBar is created, so an override must not touch
        // slider.
        captionLbl = new TextLayout(getContext());
        captionLbl.applyStyles("label.black");
        getLayout().appendChild(captionLbl);
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(5));


        subheaderLbl = new TextLayout(getContext());
        subheaderLbl.applyStyles("label.black");
        // COMPLEX_UNIT_PX together with LayoutDimens.dp makes the size 12dp, converted to pixels.
        subheaderLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutDimens.dp(12));
        getLayout().appendChild(subheaderLbl);
        subheaderLbl.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));
        subheaderLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(7));
        // The subheader starts out hidden and takes no space.
        subheaderLbl.setDisplay(YogaDisplay.NONE);

        // An empty horizontal row with centred children is appended between the headers and the
        // slider.
        YLayout row = new YLayout(getContext());
        getLayout().appendChild(row);
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);

    }

    protected void UIAfterSlider(){
        // onChangeListener for data-save purpose
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // The fromUser flag is ignored, so a setProgress call in code also updates the
                // labels and the value. The value is saved as the index string: progress 3 stores
                // "3".
                if (field != null && (field instanceof ScalaField)) {
                    ScalaField sf = (ScalaField) field;

                    // for scale view changing icon accordingly
                    iconLbl.setText2(ScalaField.icons.get(i));
                    // setting the color of the icon
                    iconLbl.getTextView().setTextColor(ScalaField.colors.get(i));
                    painLbl.setText2(ScalaField.descriptions.get(i));

                    // saving data
                    sf.value = String.valueOf(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing to do here
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing to do here
            }
        });
    }

    /**
     * Caption text is set for any Field; the subheader, progress and ticks are handled only for a
     * SliderField.
     */
    @Override
    public void setField(Field field) {
        super.setField(field);

        captionLbl.setText2(field.getCaption());

        if(field instanceof SliderField){
            ScalaField scale = (ScalaField) field;

            subheaderLbl.setText2(scale.subcaption);

            // With source ["0","5","10"] and value "10" the progress becomes 2; a value not in
            // source resets it to 0. setMax then lowers the range to 0..size-1, giving 0..2 here.
            if(scale.source.contains(scale.value)){
                slider.setProgress(scale.source.indexOf(scale.value));
            } else {
                // resetting to the default value
                slider.setProgress(0);
            }
            // setting number of values
            slider.setMax(scale.source.size() - 1);

            // ================================================
            // position of the ticks according to the values
            // ================================================
            if (ticks.size() == 0) {

                // The colour is read once from the style sheet and shared by every tick mark.
                int color = StyleManager.getInstance().getColor(".lightGrayBackground", "background-color");
                int i = 0;
                for (String value : scale.source) {
                    YLayout ticket = new YLayout();
                    cont.appendChild(ticket);
                    ticket.setHeight(LayoutDimens.dp(22));
                    ticket.setWidth(LayoutDimens.dp(1));
                    // A relative tick lets its absolutely positioned mark and label be placed from
                    // the tick's own edges.
                    ticket.setPositionType(YogaPositionType.RELATIVE);

                    YLayout mark = new YLayout(getContext());
                    mark.setPositionType(YogaPositionType.ABSOLUTE);
                    mark.setWidth(LayoutDimens.dp(1));
                    mark.setHeight(LayoutDimens.dp(12));
                    ticket.appendChild(mark);

                    mark.view.setBackgroundColor(color);

                    TextLayout lbl = new TextLayout(getContext());
                    ticket.appendChild(lbl);
                    lbl.setPositionType(YogaPositionType.ABSOLUTE);
                    // The label reaches 30dp beyond each side of the 1dp tick, so centred text has
                    // about 61dp of room.
                    lbl.setPosition(YogaEdge.LEFT, LayoutDimens.dp(-30));
                    lbl.setPosition(YogaEdge.RIGHT, LayoutDimens.dp(-30));
                    // The label starts 12dp down, just below the full-height 12dp mark.
                    lbl.setPosition(YogaEdge.TOP, LayoutDimens.dp(12));
                    lbl.applyStyles("label.verysmall.centered.gray");
                    lbl.setText2(value);


                    // With more than 7 values, odd-index ticks get a shorter mark and no label: 11
                    // values show labels only at indices 0, 2, 4, 6, 8 and 10.
                    if (scale.source.size() > 7 && (i % 2 == 1)) {
                        mark.setHeight(LayoutDimens.dp(8));
                        lbl.hide();
                    }
                    i++;
                    ticks.add(ticket);
                }
                // Moves the slider to the front so it is drawn over the ticks.
                slider.bringToFront();
            }
        }
    }
}
