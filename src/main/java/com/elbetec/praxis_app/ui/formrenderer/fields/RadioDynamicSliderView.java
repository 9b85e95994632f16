/*
 * Draws a scale question as a seek bar inside a white card, with a colored circle showing the
 * chosen value, a text for that value, and end texts or tick marks under the bar.
 * parseFieldAttributes decides the mode once, before any view is built. In categorical mode, each
 * key of a ScaleFormField's options map is one slider position; in numeric mode, positions run
 * from min to max in steps of the field's resolution. A user drag goes through updateValue, which
 * syncs the bar, texts and color and saves the value into the form. applyField reuses updateValue
 * without saving to show a stored value in readonly mode, and the colors blend along the bar
 * according to the direction property.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.R;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import formfields.ScaleFormField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RadioDynamicSliderView extends FieldView {

    // Colors for dynamic slider positive/negative states
    private static final int COLOR_POSITIVE_START = 0xFFBF031A; // red
    private static final int COLOR_POSITIVE_END = 0xFF00C000; // green
    private static final int COLOR_NEGATIVE_START = 0xFF00C000; // green
    private static final int COLOR_NEGATIVE_END = 0xFFBF031A;  // red


    /**
     * Set only when the field is a ScaleFormField with a non-empty options map. It switches value
     * handling from numbers to option keys.
     */
    private boolean isCategorical = false;
    /**
     * Has three states taken from the direction property: FALSE (the default) blends green to red,
     * TRUE blends red to green, and null, meaning neutral, uses plain blue.
     */
    private Boolean isPositiveDirection = Boolean.FALSE;

    // min and max properties
    private int min = 0;
    private int max = 10;
    /**
     * The value distance between neighboring slider positions, so slider position p stands for min
     * + p * step.
     */
    private int step = 1;

    // texts for the scale ends and options for categorical sliders
    private String minText = "";
    private String maxText = "";
    /**
     * Maps each option key to its display text, in the map's order. optionKeys holds the same keys
     * as a list so a slider position can be used as an index into it.
     */
    private LinkedHashMap<String, String> options = new LinkedHashMap<>();
    private List<String> optionKeys = new ArrayList<>();

    private final AppCompatSeekBar slider;
    private final TextLayout captionLbl;
    private final TextLayout subcaptionLbl;
    private final TextLayout valueDisplayCircle;
    private final TextLayout selectedValueLabel;
    private final YLayout tickContainer;
    private final TextLayout minTextLabel;
    private final TextLayout maxTextLabel;
    private final YLayout tickCapContainer;

    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    public RadioDynamicSliderView(FormField field, Context context) {
        super(field, context);

        setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(4));

        // Must run before the views are built, because the slider range and the choice between
        // tick captions and end texts depend on the fields it sets.
        parseFieldAttributes(field);

        YLayout cardLayout = new YLayout(context);
        cardLayout.view.setBackgroundColor(Color.WHITE);
        cardLayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        cardLayout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(16));
        cardLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        cardLayout.setAlignItems(YogaAlign.STRETCH);
        this.appendChild(cardLayout);

        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        cardLayout.appendChild(captionLbl);

        subcaptionLbl = new TextLayout(context);
        subcaptionLbl.applyStyles("label.darkGray");
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        cardLayout.appendChild(subcaptionLbl);

        YLayout line = new YLayout(context);
        line.setHeight(LayoutDimens.dp(1));
        line.applyStyles(".lightGrayBackground");
        line.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(5));
        cardLayout.appendChild(line);

        YLayout selectedValueContainer = new YLayout(context);
        selectedValueContainer.setFlexDirection(YogaFlexDirection.ROW);
        selectedValueContainer.setAlignItems(YogaAlign.CENTER);
        selectedValueContainer.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));
        selectedValueContainer.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(7));
        cardLayout.appendChild(selectedValueContainer);

        valueDisplayCircle = new TextLayout(context);
        valueDisplayCircle.setWidth(LayoutDimens.dp(32));
        valueDisplayCircle.setHeight(LayoutDimens.dp(32));
        valueDisplayCircle.getTextView().setGravity(Gravity.CENTER);
        valueDisplayCircle.applyStyles("label.white.textbold");
        GradientDrawable circleBackground = new GradientDrawable();
        circleBackground.setShape(GradientDrawable.OVAL);
        circleBackground.setColor(Color.GRAY);
        valueDisplayCircle.view.setBackground(circleBackground);
        selectedValueContainer.appendChild(valueDisplayCircle);

        selectedValueLabel = new TextLayout(context);
        selectedValueLabel.applyStyles("label.black");
        selectedValueLabel.setMargin(YogaEdge.LEFT, LayoutDimens.dp(8));
        selectedValueLabel.setFlex(1f);
        selectedValueContainer.appendChild(selectedValueLabel);

        // SeekBar for selecting the value
        slider = new AppCompatSeekBar(getContext());
        slider.setProgressDrawable(context.getResources().getDrawable(R.drawable.slider_full_gradient_small));
        slider.setPadding(LayoutDimens.dp(10), 0, LayoutDimens.dp(10), 0);
        slider.getThumb().setColorFilter(context.getResources().getColor(R.color.pravis_blue_collors), PorterDuff.Mode.SRC_ATOP);
        // The bar counts positions, not values. With min 0, max 10 and step 2 it gets a max of 5,
        // and progress 3 means value 6. A range not divisible by the step is cut short: 0 to 10 in
        // steps of 3 gives a max of 3, so the last reachable value is 9.
        slider.setMax((max - min) / step);
        YLayout yogaSliderWrapper = new YLayout(slider);
        yogaSliderWrapper.setHeight(LayoutDimens.dp(32));
        cardLayout.appendChild(yogaSliderWrapper);

        tickContainer = new YLayout(context);
        tickContainer.setFlexDirection(YogaFlexDirection.ROW);
        tickContainer.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        // The negative top margin pulls the row up by 15 dp, toward the slider wrapper above it.
        tickContainer.setMargin(YogaEdge.TOP, LayoutDimens.dp(-15));
        tickContainer.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(10));
        tickContainer.setHeight(LayoutDimens.dp(40));
        cardLayout.appendChild(tickContainer);

        minTextLabel = new TextLayout(context);
        minTextLabel.applyStyles("label.small.gray");
        minTextLabel.setMargin(YogaEdge.TOP, LayoutDimens.dp(8));
        minTextLabel.setFlex(1f);
        tickContainer.appendChild(minTextLabel);

        maxTextLabel = new TextLayout(context);
        maxTextLabel.applyStyles("label.small.gray.rightAligned");
        maxTextLabel.setMargin(YogaEdge.TOP, LayoutDimens.dp(8));
        maxTextLabel.setFlex(1f);
        tickContainer.appendChild(maxTextLabel);

        // Dedicated container for tick labels
        tickCapContainer = new YLayout(context);
        tickCapContainer.setFlexDirection(YogaFlexDirection.ROW);
        tickCapContainer.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        tickCapContainer.setMargin(YogaEdge.TOP, LayoutDimens.dp(-24));
        tickCapContainer.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(6));
        cardLayout.appendChild(tickCapContainer);

        // Categorical sliders label every position with its key, while numeric ones only name the
        // two ends.
        if (isCategorical) {
            buildCategoricalTicks(context);
        } else {
            minTextLabel.setText2(minText);
            maxTextLabel.setText2(maxText);
        }

        slider.bringToFront();
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touches by the user are handled here. The setProgress call in updateValue
                // reports fromUser false, so it does not loop back into this listener.
                if (fromUser) {
                    // Maps the position back to a value: min 1, step 2 and progress 3 give 7.
                    int actualValue = min + (progress * step);
                    updateValue(actualValue, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        createErrorBlock(context);
    }

    private void buildCategoricalTicks(Context context) {
        // The end texts are hidden in this mode and replaced by one tick mark per option.
        minTextLabel.setDisplay(YogaDisplay.NONE);
        maxTextLabel.setDisplay(YogaDisplay.NONE);
        tickContainer.setJustifyContent(YogaJustify.SPACE_BETWEEN);

        // With space-between, the ticks spread from one end of the row to the other, one per
        // slider position. Five keys, for example, put ticks at roughly 0, 25, 50, 75 and 100
        // percent of the width.
        for (String key : optionKeys) {
            YLayout tickStation = new YLayout(context);
            tickStation.setHeight(LayoutDimens.dp(22));
            tickStation.setWidth(LayoutDimens.dp(1));
            tickStation.setPositionType(YogaPositionType.RELATIVE);
            tickContainer.appendChild(tickStation);

            YLayout tickLine = new YLayout(context);
            tickLine.setPositionType(YogaPositionType.ABSOLUTE);
            tickLine.setWidth(LayoutDimens.dp(1));
            tickLine.setHeight(LayoutDimens.dp(12));
            tickLine.view.setBackgroundColor(Color.LTGRAY);
            tickStation.appendChild(tickLine);

            // Each tick's caption is the key itself, not the option text. The option text appears
            // next to the circle only once that option is chosen.
            TextLayout tickCap = new TextLayout(context);
            tickCap.applyStyles("label.verysmall.centered.gray");
            tickCap.setText2(key);
            tickCapContainer.appendChild(tickCap);
        }
    }

    private void buildEndTicks(Context context) {
        tickContainer.setJustifyContent(YogaJustify.SPACE_BETWEEN);

        for (int i = 0; i < 2; i++) {
            YLayout tickStation = new YLayout(context);
            tickStation.setHeight(LayoutDimens.dp(22));
            tickStation.setWidth(LayoutDimens.dp(1));
            tickStation.setPositionType(YogaPositionType.RELATIVE);
            tickStation.setAlignItems(YogaAlign.CENTER);
            tickContainer.appendChild(tickStation);

            YLayout tickLine = new YLayout(context);
            tickLine.setPositionType(YogaPositionType.ABSOLUTE);
            tickLine.setWidth(LayoutDimens.dp(1));
            tickLine.setHeight(LayoutDimens.dp(12));
            tickLine.view.setBackgroundColor(Color.LTGRAY);
            tickStation.appendChild(tickLine);
        }
    }

    private void parseFieldAttributes(FormField field) {
        if (field instanceof ScaleFormField) {
            ScaleFormField scaleField = (ScaleFormField) field;
            if (scaleField.options != null && !scaleField.options.isEmpty()) {
                isCategorical = true;
                // The map's iteration order fixes which key sits at which slider position.
                options = (LinkedHashMap<String, String>) scaleField.options;
                optionKeys = new ArrayList<>(options.keySet());
                min = 0;
                // Positions run from 0 to n-1 for n options, so 4 options give min 0, max 3 and
                // step 1.
                max = options.size() - 1;
                step = 1;
            } else {
                isCategorical = false;
                minText = scaleField.minText;
                maxText = scaleField.maxText;
            }
        }

        // Numeric mode, including fields that are not a ScaleFormField, reads min and max from the
        // field properties. A value that fails to parse falls back to the default 0 or 10 instead
        // of failing the view.
        if (!isCategorical) {
            try {
                if (field.properties.containsKey("min")) {
                    min = Integer.parseInt(field.properties.get("min"));
                }
            } catch (Exception exception) {
                min = 0;
            }

            try {
                if (field.properties.containsKey("max")) {
                    max = Integer.parseInt(field.properties.get("max"));
                }
            } catch (Exception exception) {
                max = 10;
            }

            // The field's resolution is used as the step. Zero or negative values become 1, so the
            // position count and the value mapping never divide by zero.
            step = field.resolution;
            if (step <= 0) {
                step = 1;
            }
        }

        // Any direction other than positive or neutral, or no direction property at all, keeps the
        // default FALSE.
        if (field.properties.containsKey("direction")) {
            if ("positive".equals(field.properties.get("direction"))) {
                isPositiveDirection = true;
            }
            if ("neutral".equals(field.properties.get("direction"))) {
                isPositiveDirection = null;
            }
        }
    }

    private void updateColor(int progress) {
        // This is the fraction of the way along the bar. Progress 3 of a max of 6 gives 0.5, a
        // color halfway between start and end, and a bar with a max of 0 stays at the start color.
        float fraction = slider.getMax() > 0 ? (float) progress / slider.getMax() : 0f;
        int color;
        if (this.isPositiveDirection == null) {
            color = Color.BLUE;
        } else {
            int startColor = this.isPositiveDirection ? COLOR_POSITIVE_START : COLOR_NEGATIVE_START;
            int endColor = this.isPositiveDirection ? COLOR_POSITIVE_END : COLOR_NEGATIVE_END;
            color = (int) argbEvaluator.evaluate(fraction, startColor, endColor);
        }

        // The same color tints the thumb and fills the value circle. The cast relies on the
        // circle's background being the GradientDrawable set in the constructor.
        slider.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        GradientDrawable background = (GradientDrawable) valueDisplayCircle.view.getBackground();
        background.setColor(color);
    }

    private void updateValue(int actualValue, boolean save) {
        // Turns a value into a position by inverting min + p * step. Integer division rounds down
        // for values that fall between steps, and the bar is only moved when the position differs.
        int progress = (actualValue - min) / step;
        if (slider.getProgress() != progress) {
            slider.setProgress(progress);
        }

        String valueToSave;
        if (isCategorical) {
            // The index is clamped to the key list, so an out-of-range position shows the first or
            // last option. The circle shows the key, and the label beside it shows the option
            // text.
            int index = Math.max(0, Math.min(progress, optionKeys.size() - 1));
            valueToSave = optionKeys.get(index);
            String optionText = options.get(valueToSave);
            valueDisplayCircle.setText2(valueToSave);
            selectedValueLabel.setText2(optionText);
            selectedValueLabel.setDisplay(YogaDisplay.FLEX);
        } else {
            valueToSave = String.valueOf(actualValue);
            valueDisplayCircle.setText2(valueToSave);
            // At the two ends the label shows minText or maxText. In between it is hidden, leaving
            // only the number in the circle.
            if (actualValue == min) {
                selectedValueLabel.setText2(minText);
                selectedValueLabel.setDisplay(YogaDisplay.FLEX);
            } else if (actualValue == max) {
                selectedValueLabel.setText2(maxText);
                selectedValueLabel.setDisplay(YogaDisplay.FLEX);
            } else {
                selectedValueLabel.setText2("");
                selectedValueLabel.setDisplay(YogaDisplay.NONE);
            }
        }

        updateColor(progress);

        // Readonly display passes false, so showing a stored value does not write it back to the
        // form.
        if (save) {
            getField().getForm().setFieldValue(getField().name, valueToSave);
        }
    }

    @Override
    public void applyField(boolean showLabel, boolean readonly) {
        super.applyField(showLabel, readonly);

        FormField field = getField();
        if (field == null) {
            return;
        }

        captionLbl.setText2(field.getNiceTitle());
        captionLbl.dirty();

        // Key captions only exist in categorical mode, so their row is hidden otherwise.
        if (isCategorical) {
            tickCapContainer.setDisplay(YogaDisplay.FLEX);
        } else {
            tickCapContainer.setDisplay(YogaDisplay.NONE);
        }

        if (field.subtitle != null && !field.subtitle.isEmpty()) {
            subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            subcaptionLbl.setText2(field.subtitle);
            subcaptionLbl.dirty();
        } else {
            subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }

        // Only readonly mode moves the slider to the stored value; in edit mode the slider keeps
        // its current position.
        if (readonly) {
            // Falls back to min when the value is null, empty, an unknown key or not a number.
            int actualValue = min;

            if (field.value != null && !field.value.isEmpty()) {
                if (isCategorical) {
                    // A categorical value is stored as its key. The key's list index equals the
                    // slider value because min is 0 and step is 1 in this mode.
                    int index = optionKeys.indexOf(field.value);
                    if (index != -1) {
                        actualValue = index;
                    }
                } else {
                    try {
                        actualValue = Integer.parseInt(field.value);
                        // Out-of-range numbers are clamped, so 15 on a 0 to 10 scale shows as 10.
                        if (actualValue < min) {
                            actualValue = min;
                        }
                        if (actualValue > max) {
                            actualValue = max;
                        }
                    } catch (NumberFormatException exception) {
                        actualValue = min;
                    }
                }
            }

            updateValue(actualValue, false);
        }
    }
}
