/*
 * An expand/collapse control: a right-aligned caption followed by an icon glyph that turns between
 * 0 and -179.9 degrees. rotateUp and rotateDown animate the turn over 300 ms through the inner
 * Animation and switch the caption between the "less" and "more" strings. setUp and setDown jump
 * to the same end states without animation. The constructor builds the labels, and
 * onAttachToLayout adds them to the layout, caption first and icon second.
 */
package com.elbetec.praxis_app.home.views;

import common.Strings;

import android.content.Context;
import android.view.animation.Transformation;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutComponent;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class DoctorOpenerButton extends LayoutComponent {


    private TextLayout iconLbl;
    private TextLayout captionLbl;
    /**
     * A single instance is reused for every rotation; reset re-reads its start angle from the
     * icon, so each run can begin from the current rotation.
     */
    private Animation animation = new Animation();

    public DoctorOpenerButton(Context context) {
        super(context);

        animation.setDuration(300);

        this.captionLbl = new TextLayout(getContext());
        captionLbl.applyStyles("label.IBLabel.rightAligned");
        // With this minimum width, even a short caption takes at least 60 dp.
        captionLbl.setMinWidth(LayoutDimens.dp(60));
        captionLbl.getTextView().setMaxLines(1);
        setCaption(Strings.get("more"));

        this.iconLbl = new TextLayout(getContext());
        iconLbl.applyStyles("label.icon.IBIcon");
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(1));
        // The negative bottom margin shifts the glyph 3 dp relative to the caption's baseline row.
        iconLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(-3));
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.appendChild(captionLbl);
        layout.appendChild(iconLbl);
    }

    @Override
    public void onDown() {
        if(hasOnClickListeners()) {
            captionLbl.view.setAlpha(0.5f);
            iconLbl.view.setAlpha(0.5f);
        }
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1.0f);
        iconLbl.view.setAlpha(1.0f);
    }

    public void rotateDown() {
        animation.setAngle(0f);
        iconLbl.view.startAnimation(animation);
        setCaption(Strings.get("more"));
    }
    public void rotateUp() {
        // Only the target angle is set; the start comes from the icon's rotation when the
        // animation resets, so a rerun mid-turn continues from the partial angle.
        animation.setAngle(-179.9f);
        iconLbl.view.startAnimation(animation);
        setCaption(Strings.get("less"));
    }

    public void setCaption(String c) {
        captionLbl.setText2(c);
    }

    public void setDown() {
        iconLbl.view.setRotation(0f);
        setCaption(Strings.get("more"));
    }

    public void setIcon(String icon) {
        iconLbl.setText2(icon);
    }

    public void setUp() {
        iconLbl.view.setRotation(-179.9f);
        setCaption(Strings.get("less"));
    }


    /**
     * Turns the icon by setting the View's rotation on every frame instead of using Transformation
     * t, so the final angle stays after the animation ends. willChangeBounds returns false because
     * layout bounds are untouched.
     */
    private class Animation extends android.view.animation.Animation {

        private float angleFrom;
        private float angleTo;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // This is a linear blend between start and target; for example, from 0 to -179.9 at
            // interpolatedTime 0.5 it gives about -89.95.
            iconLbl.view.setRotation(angleFrom + interpolatedTime * (angleTo - angleFrom));
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        public void reset() {
            super.reset();
            // Takes the start point from the icon's rotation at reset time.
            angleFrom = iconLbl.view.getRotation();
        }

        public void setAngle(float toAngle) {
            angleTo = toAngle;
        }
    }

}
