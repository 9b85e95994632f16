// Stand-in for com.facebook.yoga.YogaNode (Yoga's Android binding, whose engine ships only as Android .so files): the same
// calls, handed to the real Yoga engine of LWJGL (org.lwjgl.util.yoga.Yoga), whose natives load on Linux x64 and arm64.
package com.facebook.yoga;

import static org.lwjgl.util.yoga.Yoga.*;

import java.util.ArrayList;
import java.util.List;

public class YogaNode {
    /**
     * The native node is made together with the object, and nothing here frees it. The Android
     * binding's default node, made by YogaNodeFactory.create, frees its native node when the Java
     * object is finalized.
     */
    private final long node = YGNodeNew();
    private final List<YogaNode> children = new ArrayList<>();
    private YogaNode owner;
    private Object data;
    private YogaMeasureFunction measure;

    public void setData(Object data) { this.data = data; }
    public Object getData() { return data; }
    public YogaNode getOwner() { return owner; }
    public int getChildCount() { return children.size(); }
    public YogaNode getChildAt(int i) { return children.get(i); }

    public void addChildAt(YogaNode child, int i) {
        // As in the Android binding; the engine itself would abort the process.
        if (child.owner != null) throw new IllegalStateException("Child already has a parent, it must be removed first.");
        YGNodeInsertChild(node, child.node, i);
        children.add(i, child);
        child.owner = this;
    }

    public YogaNode removeChildAt(int i) {
        YogaNode child = children.remove(i);
        YGNodeRemoveChild(node, child.node);
        child.owner = null;
        return child;
    }

    public void calculateLayout(float width, float height) { YGNodeCalculateLayout(node, width, height, YGDirectionLTR); }
    public float getLayoutX() { return YGNodeLayoutGetLeft(node); }
    public float getLayoutY() { return YGNodeLayoutGetTop(node); }
    public float getLayoutWidth() { return YGNodeLayoutGetWidth(node); }
    public float getLayoutHeight() { return YGNodeLayoutGetHeight(node); }
    public YogaDisplay getDisplay() { return YogaDisplay.values()[YGNodeStyleGetDisplay(node)]; }

    /** The engine accepts dirty() only on nodes that measure themselves (and aborts otherwise); others are skipped. */
    public void dirty() { if (measure != null) YGNodeMarkDirty(node); }
    public boolean isDirty() { return YGNodeIsDirty(node); }
    public boolean isMeasureDefined() { return measure != null; }

    public void setMeasureFunction(YogaMeasureFunction f) {
        measure = f;
        YGNodeSetMeasureFunc(node, f == null ? null : (n, w, wm, h, hm, size) -> {
            long out = f.measure(this, w, YogaMeasureMode.values()[wm], h, YogaMeasureMode.values()[hm]);
            size.set(YogaMeasureOutput.getWidth(out), YogaMeasureOutput.getHeight(out));
        });
    }

    public void setAlignContent(YogaAlign a) { YGNodeStyleSetAlignContent(node, a.ordinal()); }
    public void setAlignItems(YogaAlign a) { YGNodeStyleSetAlignItems(node, a.ordinal()); }
    public void setAlignSelf(YogaAlign a) { YGNodeStyleSetAlignSelf(node, a.ordinal()); }
    public void setAspectRatio(float v) { YGNodeStyleSetAspectRatio(node, v); }
    public void setDisplay(YogaDisplay d) { YGNodeStyleSetDisplay(node, d.ordinal()); }
    public void setFlex(float v) { YGNodeStyleSetFlex(node, v); }
    public void setFlexDirection(YogaFlexDirection d) { YGNodeStyleSetFlexDirection(node, d.ordinal()); }
    public void setFlexGrow(float v) { YGNodeStyleSetFlexGrow(node, v); }
    public void setFlexShrink(float v) { YGNodeStyleSetFlexShrink(node, v); }
    public void setHeight(float v) { YGNodeStyleSetHeight(node, v); }
    public void setHeightAuto() { YGNodeStyleSetHeightAuto(node); }
    public void setHeightPercent(float v) { YGNodeStyleSetHeightPercent(node, v); }
    public void setJustifyContent(YogaJustify j) { YGNodeStyleSetJustifyContent(node, j.ordinal()); }
    public void setMargin(YogaEdge e, float v) { YGNodeStyleSetMargin(node, e.ordinal(), v); }
    public void setMarginPercent(YogaEdge e, float v) { YGNodeStyleSetMarginPercent(node, e.ordinal(), v); }
    public void setMaxHeight(float v) { YGNodeStyleSetMaxHeight(node, v); }
    public void setMaxHeightPercent(float v) { YGNodeStyleSetMaxHeightPercent(node, v); }
    public void setMaxWidth(float v) { YGNodeStyleSetMaxWidth(node, v); }
    public void setMaxWidthPercent(float v) { YGNodeStyleSetMaxWidthPercent(node, v); }
    public void setMinHeight(float v) { YGNodeStyleSetMinHeight(node, v); }
    public void setMinHeightPercent(float v) { YGNodeStyleSetMinHeightPercent(node, v); }
    public void setMinWidth(float v) { YGNodeStyleSetMinWidth(node, v); }
    public void setMinWidthPercent(float v) { YGNodeStyleSetMinWidthPercent(node, v); }
    public void setOverflow(YogaOverflow o) { YGNodeStyleSetOverflow(node, o.ordinal()); }
    public void setPadding(YogaEdge e, float v) { YGNodeStyleSetPadding(node, e.ordinal(), v); }
    public void setPaddingPercent(YogaEdge e, float v) { YGNodeStyleSetPaddingPercent(node, e.ordinal(), v); }
    public void setPosition(YogaEdge e, float v) { YGNodeStyleSetPosition(node, e.ordinal(), v); }
    public void setPositionPercent(YogaEdge e, float v) { YGNodeStyleSetPositionPercent(node, e.ordinal(), v); }
    public void setPositionType(YogaPositionType t) { YGNodeStyleSetPositionType(node, t.ordinal()); }
    public void setWidth(float v) { YGNodeStyleSetWidth(node, v); }
    public void setWidthAuto() { YGNodeStyleSetWidthAuto(node); }
    public void setWidthPercent(float v) { YGNodeStyleSetWidthPercent(node, v); }
    public void setWrap(YogaWrap w) { YGNodeStyleSetFlexWrap(node, w.ordinal()); }
}
