/*
 * Pairs a Yoga flexbox node with an optional Android View, so a tree of YLayout objects is sized
 * by Yoga and the result is pushed into the views. appendChild links both trees, and the setters
 * style the node. calculateLayout computes the layout, either directly or through applyToChildren
 * and calculateForActivity. apply then writes each view's size and its left and top margins. Each
 * node stores its YLayout as Yoga data, which is how getParentYLayout climbs the tree. Layouts
 * without a view act as virtual groups: their children's views go to the nearest ancestor view.
 */
package de.elbetec.libs.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaNodeFactory;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaWrap;

import java.util.ArrayList;
import java.util.List;

/**
 * Use LayoutViews to simplify a complex view hierarchies
 */
public class YLayout {
    private static final String TAG = "YLayout";
	/**
	 * Becomes true the first time applyWithHeight writes size and margins into this layout's view.
	 * It is never reset here.
	 */
	public boolean applied = false;

    public View view;
    /**
     * A value of -1 means neither hide() nor show() has been called. applyWithHeight then makes
     * the view visible; otherwise it restores the recorded state.
     */
    private int previousVisibility = -1;
    private LayoutAnimation animation;
    private final YogaNode yogaNode;
    /**
     * Kept in the same order as the Yoga children, because appendChild appends to both.
     * detachChild relies on this, using a list position as a Yoga index.
     */
    protected List<YLayout> children = new ArrayList<>();

    /**
     * Builds a virtual layout with no view. Its children's views are handed to the nearest
     * ancestor that has one.
     */
    public YLayout() {
        yogaNode = YogaNodeFactory.create();
        yogaNode.setData(this);
    }

    /**
     * Adds YLayout object as child.
     *
     * @param child child to add
     */
    public void appendChild(YLayout child) {
        // The view is attached first, either to this view or, for a virtual layout, to an
        // ancestor's view. The Yoga node then goes to the end: with two Yoga children present, it
        // lands at index 2.
        addChildView(child.view);
        addYogaNodeChildAt(child.getYogaNode(), getChildCount());
        children.add(child);
    }

    /**
     * Convenience method for calculateLayout and apply.
     */
    public void applyToChildren() {
        // Uses the width and height from this node's previous calculation as the available space,
        // so the node must already have a computed size.
        calculateLayout(getLayoutWidth(), getLayoutHeight());
        apply();
    }

    /**
     * Start animated layout from children root with AccelerateInterpolator as interpolator.
     *
     * @param duration Duration in milliseconds
     */
    public void applyToChildrenAnimated(int duration) {
        applyToChildrenAnimated(duration, new AccelerateInterpolator());
    }

    /**
     * Calculate and apply layout after setContentView() has been called for the provided activity directly.
     *
     * @param activity
     * @param useContentView
     */
    public void calculateForActivity(Activity activity, Boolean useContentView) {
        // Only computes the layout; the views change when apply() runs afterwards. The content
        // view's size is used when requested and found; otherwise the whole display size is used.
        if (useContentView) {
            View view = (ViewGroup) activity.findViewById(android.R.id.content);
            if (view != null) {
                calculateLayout(view.getWidth(), view.getHeight());
            } else {
                calculateForActivity(activity);
            }
        } else {
            calculateForActivity(activity);
        }
    }

    /**
     * Start animated layout from children root.
     *
     * @param duration     Duration in milliseconds
     * @param interpolator Implementation of interface {@link Interpolator}
     */
    public void applyToChildrenAnimated(int duration, Interpolator interpolator) {
        // TRUE marks this node as the root, the only one that starts the animations after every
        // node in the subtree has one prepared.
        animateChildren(duration, interpolator, Boolean.TRUE, null);
    }

    /**
     * Convenience method for calculateLayout and apply.
     */
    public void applyToChildren(int w, int h) {
        calculateLayout(w, h);
        apply();
    }


    /**
     * Start animated layout from children root.
     *
     * @param duration     Duration in milliseconds
     * @param interpolator Implementation of interface {@link Interpolator}
     */
    public void applyToChildrenAnimated(int duration, Interpolator interpolator, LayoutAnimation.LayoutAnimationListener listener) {
        if (interpolator == null) {
            interpolator = new AccelerateInterpolator();
        }
        animateChildren(duration, interpolator, Boolean.TRUE, listener);
    }

    /**
     * Adds YLayout object or List of YLayout objects as child.
     *
     * @param children child (or children) to add
     */
    public void appendChild(Object children) {
        // A single YLayout or a List is accepted. List items that are not YLayout objects, and
        // arguments of any other type, are silently ignored.
        if (children instanceof YLayout) {
            appendChild((YLayout) children);
        } else if (children instanceof List) {
            for (Object child : (List) children) {
                if (child instanceof YLayout) {
                    appendChild((YLayout) child);
                }
            }
        }
    }

    /**
     * Calculate and apply layout directly after setContentView() has been called for the provided activity.
     *
     * @param activity The activity this view hierarchy belongs to
     */
    public void calculateForActivity(Activity activity) {
        // The display size in pixels becomes the available space for the root calculation.
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        calculateLayout(size.x, size.y);
    }

    public YLayout(Context context) {
        this(new LayoutView(context));
    }

    /**
     * A LayoutView gets its back-reference and its onAttachToLayout hook right here, during
     * construction. The view can therefore style the node and append children through this layout
     * at once.
     */
    public YLayout(View view) {
        yogaNode = YogaNodeFactory.create();
        yogaNode.setData(this);
        this.view = view;
        if(view instanceof LayoutView) {
            ((LayoutView) view).layout = this;
            ((LayoutView) view).onAttachToLayout();
        }

        // Plain TextViews get a measure function so Yoga can size them from their content. A
        // function that is already defined is kept.
        if ((this.view instanceof TextView) && !isMeasureDefined()) {
            setMeasureFunction(new TextMeasurer(this.view));
        }
    }

    /**
     * Adds the view to this or this parent's view
     *
     * @param childView
     */
    private void addChildView(View childView) {
        // A child without a view is virtual and adds nothing to the view tree.
        if (childView == null) return;
        if (view != null) {
            // This are YLayouts for real Views
            if (view instanceof ViewGroup) {
                ((ViewGroup)view).addView(childView);
            } else {
                Log.e(TAG, "Cannot append View. The 'view' field of this YLayout is not a ViewGroup.");
            }
        } else {
            // This is for virtual Layouts (Layouts without their own view)
            // Try to add the view to the parent
            YLayout p = getParentYLayout();
            // Climbs through virtual ancestors until one with a view is found. A virtual layout
            // must therefore be attached to its parent before it gets children, or their views
            // stay unattached.
            if (p != null) {
                p.addChildView(childView);
            } else {
                Log.w(TAG, "Virtual YLayout has no parent YLayout to append View to. View might be orphaned: " + childView);
            }
        }
    }

    /**
     * Gives every node that has a view a fresh LayoutAnimation, recursing with FALSE so that only
     * the outermost call starts them.
     */
    private void animateChildren(int duration, Interpolator interpolator, Boolean m, LayoutAnimation.LayoutAnimationListener listener) {
        if (view != null) {
            animation = new LayoutAnimation(this);
            animation.setDuration(duration);
            animation.setInterpolator(interpolator);
        }
        for (YLayout child : children) {
            child.animateChildren(duration, interpolator, Boolean.FALSE, null);
        }
        if (m) {
            startAnimations(m);
        }
    }

    private void detachAll() {
        // Iterates a copy because removeChild mutates children. Each child's subtree is then
        // emptied recursively, so the whole branch is unlinked.
        List<YLayout> copy = new ArrayList<YLayout>(children);
        for (YLayout child : copy) {
            this.removeChild(child);
            child.detachAll();
        }
    }

    private void startAnimations(Boolean m) {
        if (m) {
            // Only the root recalculates the layout, using its current size, before any animation
            // starts. The children reuse that result.
            calculateLayout(getLayoutWidth(), getLayoutHeight());
        }
        if (view != null) {
            view.startAnimation(animation);
        }
        for (YLayout child : children) {
            child.startAnimations(Boolean.FALSE);
        }
    }

    protected void addYogaNodeChildAt(YogaNode child, int index) {
        yogaNode.addChildAt(child, index);
    }

    public void apply() {
        // -1 selects the height computed by Yoga.
        applyWithHeight(-1);
    }

    public void applyStyles(String styles) {
        StyleManager.getInstance().applyStyles(view, styles);
    }

    /**
     * Updates width, height and margins of this layout recursively and if necessary the visibility.
     *
     * @param height Specify a custom height, otherwise set to -1 to use layout's calculated height.
     */
    @SuppressLint("WrongConstant")
    public void applyWithHeight(int height) {
        if (view != null) {
            // A node with display NONE hides its view and returns before its children are visited.
            if (getDisplay() == YogaDisplay.NONE) {
                view.setVisibility(8);
                return;
            } else {
                // A visibility recorded by hide() wins, so a hidden layout stays GONE even when
                // its Yoga display is not NONE.
                if (previousVisibility >= 0) {
                    view.setVisibility(previousVisibility);
                } else {
                    view.setVisibility(View.VISIBLE);
                }

                ViewGroup.LayoutParams yp = view.getLayoutParams();
                if (yp == null) {
                    // RelativeLayout.LayoutParams is a MarginLayoutParams, so the margin step
                    // below applies to the freshly created params.
                    yp = new RelativeLayout.LayoutParams(0, 0);
                    view.setLayoutParams(yp);
                }

                // Set height
                if (height > 0) {
                    yp.height = height;
                } else {
                    yp.height = (int) getLayoutHeight();
                }
                yp.width = (int) getLayoutWidth();

                // Position is expressed as left and top margins, so the parent view group must
                // place children from its top-left corner by margin. Params that carry no margins
                // keep only their size.
                if (yp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) yp;
                    params.leftMargin = (int) getAccX();
                    params.topMargin = (int) getAccY();
                }

                view.requestLayout();
                onLayoutSet();
                applied = true;
            }
        }
        // Children are applied even when this layout is virtual, which is how views inside virtual
        // groups get their positions.
        for (YLayout child : children) {
            child.apply();
        }
    }

    /**
     * Start calculation of flex layout.
     *
     * @param w Width
     * @param h Height
     */
    public void calculateLayout(float w, float h) {
        // Yoga lays out this node and its whole subtree within the given available width and
        // height.
        yogaNode.calculateLayout(w, h);
    }

    /**
     * Sets a view measure function if none is defined yet.
     */
    public void canBeDirty() {
        // Installs a TextMeasurer even when the view is not a TextView. For a LayoutView or a null
        // view it measures 0x0.
        if (!isMeasureDefined())
            setMeasureFunction(new TextMeasurer(view));
    }

    /**
     * Configures the LayoutView with the given Configurator.
     *
     * @param configurator Instance to configure this class
     */
    public void configure(Configurator configurator) {
        configurator.configure2(this);
    }


    /**
     * Removes layout as child. Layout needs to be apply()'ied in order to be visually removed.
     *
     * @param child child to remove.
     */
    public void detachChild(YLayout child) {
        // The position in children is used as the Yoga index, which holds only while both orders
        // match. Unlike removeChild, the child's own subtree stays intact.
        int index = 0;
        for (YLayout c : children) {
            if (c == child) {
                if (c.view != null) {
                    ViewGroup parent = (ViewGroup) c.view.getParent();
                    parent.removeView(c.view);
                }
                this.removeChildAt(index);

                children.remove(child);
                break;
            }
            index++;
        }
    }

    public void detachChildren() {
        for (YLayout child : children) {
            if (child.view != null) {
                ViewGroup parent = (ViewGroup) child.view.getParent();
                parent.removeView(child.view);
            }
        }
        // The list is replaced, not cleared, so a list previously returned by getChildren keeps
        // the old entries.
        children = new ArrayList<>();

        // removing reference to yoga tree children
        for (int childCount = getChildCount(); childCount > 0; childCount--) {
            YLayout.this.removeChildAt(childCount - 1);
        }
    }

    public void dirty() {
        // Only a leaf is marked dirty; a layout with children leaves its node untouched.
        boolean leaf = children == null || children.isEmpty();
        if(yogaNode != null && leaf) {
            yogaNode.dirty();
        }
    }

    /**
     * Passes dirtying down to the descendants; only a layout without children is marked dirty itself.
     */
    public void dirtyAllDescendants() {
        if(children == null || children.isEmpty()) {
            dirty();
        } else {
            for(YLayout child: children) {
                if(child != null) {
                    child.dirtyAllDescendants();
                }
            }
        }

    }

    /**
     * Gets x position of node with respect to the origin of the coordinate system.
     */
    public float getAccX() {
        // Offsets of virtual parents are added because their children's views sit in an ancestor's
        // view. For example, a child at x=5 inside a virtual parent at x=10 yields 15. The sum
        // stops at the first ancestor that has a view.
        YLayout parentParent = getParentYLayout();
        if (parentParent != null && parentParent.view == null) {
            return parentParent.getAccX() + getLayoutX();
        } else {
            return getLayoutX();
        }
    }

    /**
     * Gets y position of node with respect to the origin of the coordinate system.
     */
    public float getAccY() {
        YLayout parentParent = getParentYLayout();
        if (parentParent != null && parentParent.view == null) {
            return parentParent.getAccY() + getLayoutY();
        } else {
            return getLayoutY();
        }
    }

    public YLayout getChildAt(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index < 0 || index >= children.size()) return null;
        return children.get(index);
    }

    /**
     * Counts Yoga children. getChildCountYLayouts counts the YLayout list, and the two differ if
     * nodes are added through addYogaNodeChildAt alone.
     */
    public int getChildCount() {
        return yogaNode.getChildCount();
    }

    public int getChildCountYLayouts() {
        return children.size();
    }

    public List<YLayout> getChildren() {
        return children;
    }

    public Context getContext() {
        if (view != null) {
            return view.getContext();
        } else {
            // Virtual layouts have no view and therefore no context.
            return null;
        }
    }

    public YogaDisplay getDisplay() {
        return yogaNode.getDisplay();
    }

    public float getLayoutHeight() {
        return yogaNode.getLayoutHeight();
    }

    /**
     * Requires a view. Missing params are created just as applyWithHeight does, and null is
     * returned when the params carry no margins.
     */
    public ViewGroup.MarginLayoutParams getLayoutParams() {
        ViewGroup.LayoutParams yp = view.getLayoutParams();
        if (yp == null) {
            yp = new RelativeLayout.LayoutParams(0, 0);
            view.setLayoutParams(yp);
        }

        if (yp instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) yp;
        } else {
            return null;
        }
    }

    public float getLayoutWidth() {
        return yogaNode.getLayoutWidth();
    }

    /**
     * Relative to parent
     */
    public float getLayoutX() {
        return yogaNode.getLayoutX();
    }

    /**
     * Relative to parent
     */
    public float getLayoutY() {
        return yogaNode.getLayoutY();
    }

    public YLayout getOwner() {
        return getParentYLayout();
    }

    public YLayout getParent() {
        return getParentYLayout();
    }

    public YLayout getParentYLayout() {
        // The owner's Yoga data is the parent YLayout, as set in every constructor here.
        YogaNode parent = yogaNode.getOwner();
        if (parent != null) {
            Object parentData = parent.getData();
            if (parentData instanceof YLayout) {
                return (YLayout) parentData;
            }
        }
        return null;
    }

    public YLayout getTopmostYLayout() {
        YLayout hierarchyRoot = this;
        YLayout parent;
        while ((parent=hierarchyRoot.getParentYLayout()) != null) {
            hierarchyRoot = parent;
        }
        return hierarchyRoot;
    }

    public YogaNode getYogaNode() {
        return yogaNode;
    }

    protected YogaNode getYogaNodeChildAt(int index) {
        return yogaNode.getChildAt(index);
    }

    public void hide() {
        // Recorded even without a view, so isHidden and later apply calls keep the layout hidden.
        this.previousVisibility = View.GONE;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void hideKeyboard() {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public boolean isDirty() {
        if (yogaNode != null) {
            return yogaNode.isDirty();
        } else {
            return false;
        }

    }

    /**
     * True from hide() until the next show(), regardless of the view's actual visibility.
     */
    public boolean isHidden() {
        if (previousVisibility == View.GONE) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMeasureDefined() {
        return yogaNode.isMeasureDefined();
    }

    /**
     * Hook for subclasses, called after this view's params are written and a layout is requested.
     */
    protected void onLayoutSet() {
    }

    public void printLayout() {
        // Reading the params creates them if missing, so this call can change the view's state.
        ViewGroup.MarginLayoutParams p = getLayoutParams();
        if (p != null) {
            Log.d(TAG, "layout: " + p.leftMargin + ":" + p.topMargin + " " + p.width + "x" + p.height);
        } else {
            Log.d(TAG, "empty layout");
        }
    }

    /**
     * Removes layout and all of its children as child. Layout needs to be apply()'ied in order to be visually removed.
     *
     * @param child child to remove.
     */
    public void removeChild(YLayout child) {
        for (YLayout c : children) {
            if (c == child) {

                // View stuff
                if (c.view != null && c.view.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) c.view.getParent();
                    parent.removeView(c.view);
                }

                // remove yoga node
                int index = -1;
                // Finds the Yoga index by node identity, so it works even if the list order and
                // the Yoga order differ. If the node is not found, only the list and subtree are
                // cleaned.
                for (int i = 0; i < getChildCount(); i++) {
                    if (YLayout.this.getYogaNodeChildAt(i) == child.getYogaNode()) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    YLayout.this.removeYogaNodeChildAt(index);
                }

                children.remove(child);
                child.detachAll();
                break;
            }
        }
    }

    /**
     * Touches only the Yoga tree; children and the view tree stay unchanged.
     */
    public void removeChildAt(int index) {
        removeYogaNodeChildAt(index);
    }

    /**
     * Removes all of its referenced children from this layout. Layout needs to be apply'ied in order to be visually removed.
     */
    public void removeChildren() {
        // Each child's view is removed and its subtree unlinked before the list is cleared. The
        // Yoga children are then removed from the end so indices stay valid.
        List<YLayout> copy = new ArrayList<YLayout>(children);

        for (YLayout c : copy) {
            if (c.view != null && c.view.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) c.view.getParent();
                parent.removeView(c.view);
            }
            c.detachAll();
        }
        children.clear();

        // remove yoga node
        for (int i = getChildCount() - 1; i >= 0; i--) {
            YLayout.this.removeYogaNodeChildAt(i);
        }
    }

    protected void removeYogaNodeChildAt(int index) {
        yogaNode.removeChildAt(index);
    }

    /**
     * Each style setter below only changes the Yoga node. Views change after the next
     * calculateLayout and apply.
     */
    public void setAlignContent(YogaAlign alignContent) {
        if (yogaNode != null) {
            yogaNode.setAlignContent(alignContent);
        }
    }

    public void setAlignItems(YogaAlign alignItems) {
        if (yogaNode != null) {
            yogaNode.setAlignItems(alignItems);
        }
    }

    public void setAlignSelf(YogaAlign alignSelf) {
        if (yogaNode != null) {
            yogaNode.setAlignSelf(alignSelf);
        }
    }

    public void setAspectRatio(float aspectRatio) {
        if (yogaNode != null) {
            yogaNode.setAspectRatio(aspectRatio);
        }
    }

    /**
     * Has effect only when the view is a ViewGroup; virtual layouts ignore it.
     */
    public void setClipChildren(boolean clipChildren) {
        if (view != null && view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(clipChildren);
        }
    }

    public void setDisplay(YogaDisplay display) {
        if (yogaNode != null) {
            yogaNode.setDisplay(display);
        }
    }

    public void setFlex(float flex) {
        if (yogaNode != null) {
            yogaNode.setFlex(flex);
        }
    }

    public void setFlexDirection(YogaFlexDirection flexDirection) {
        if (yogaNode != null) {
            yogaNode.setFlexDirection(flexDirection);
        }
    }

    public void setFlexGrow(float flexGrow) {
        if (yogaNode != null) {
            yogaNode.setFlexGrow(flexGrow);
        }
    }

    public void setFlexShrink(float flexShrink) {
        if (yogaNode != null) {
            yogaNode.setFlexShrink(flexShrink);
        }
    }

    public void setHeight(float height) {
        if (yogaNode != null) {
            yogaNode.setHeight(height);
        }
    }

    public void setHeightAuto() {
        if (yogaNode != null) {
            yogaNode.setHeightAuto();
        }
    }

    public void setHeightPercent(float height) {
        if (yogaNode != null) {
            yogaNode.setHeightPercent(height);
        }
    }

    public void setJustifyContent(YogaJustify justifyContent) {
        if (yogaNode != null) {
            yogaNode.setJustifyContent(justifyContent);
        }
    }

    public void setMargin(YogaEdge edge, float margin) {
        if (yogaNode != null) {
            yogaNode.setMargin(edge, margin);
        }
    }

    public void setMarginPercent(YogaEdge edge, float margin) {
        if (yogaNode != null) {
            yogaNode.setMarginPercent(edge, margin);
        }
    }

    public void setMaxHeight(float maxHeight) {
        if (yogaNode != null) {
            yogaNode.setMaxHeight(maxHeight);
        }
    }

    public void setMaxHeightPercent(float maxHeightPercent) {
        if (yogaNode != null)
            yogaNode.setMaxHeightPercent(maxHeightPercent);
    }

    public void setMaxWidth(float maxWidth) {
        if (yogaNode != null) {
            yogaNode.setMaxWidth(maxWidth);
        }
    }

    public void setMaxWidthPercent(float maxWidthPercent) {
        if (yogaNode != null) {
            yogaNode.setMaxWidthPercent(maxWidthPercent);
        }
    }

    public void setMeasureFunction(YogaMeasureFunction measureFunction) {
        yogaNode.setMeasureFunction(measureFunction);
    }

    public void setMinHeight(float minHeight) {
        if (yogaNode != null) {
            yogaNode.setMinHeight(minHeight);
        }
    }

    public void setMinHeightPercent(float minHeightPercent) {
        if (yogaNode != null) {
            yogaNode.setMinHeightPercent(minHeightPercent);
        }
    }

    public void setMinWidth(float minWidth) {
        if (yogaNode != null) {
            yogaNode.setMinWidth(minWidth);
        }
    }

    public void setMinWidthPercent(float minWidthPercent) {
        if (yogaNode != null) {
            yogaNode.setMinWidthPercent(minWidthPercent);
        }
    }

    public void setOverflow(YogaOverflow overflow) {
        if (yogaNode != null) {
            yogaNode.setOverflow(overflow);
        }
    }

    public void setPadding(YogaEdge edge, float padding) {
        if (yogaNode != null) {
            yogaNode.setPadding(edge, padding);
        }
    }

    public void setPaddingPercent(YogaEdge edge, float padding) {
        if (yogaNode != null) {
            yogaNode.setPaddingPercent(edge, padding);
        }
    }

    public void setPosition(YogaEdge edge, float position) {
        if (yogaNode != null)
            yogaNode.setPosition(edge, position);
    }

    public void setPositionPercent(YogaEdge edge, float position) {
        if (yogaNode != null)
            yogaNode.setPositionPercent(edge, position);
    }

    public void setPositionType(YogaPositionType positionType) {
        if (yogaNode != null)
            yogaNode.setPositionType(positionType);
    }

    public void setWidth(float width) {
        if (yogaNode != null) {
            yogaNode.setWidth(width);
        }
    }

    public void setWidthAuto() {
        if (yogaNode != null) {
            yogaNode.setWidthAuto();
        }
    }

    public void setWidthPercent(float width) {
        if (yogaNode != null)
            yogaNode.setWidthPercent(width);
    }

    public void setWrap(YogaWrap flexWrap) {
        if (yogaNode != null) {
            yogaNode.setWrap(flexWrap);
        }
    }

    /**
     * Records VISIBLE so that applyWithHeight restores it, overriding an earlier hide().
     */
    public void show() {
        this.previousVisibility = View.VISIBLE;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callback that receives this layout in configure(), so a whole layout setup can be passed
     * around as one object.
     */
    public interface Configurator {
        void configure2(YLayout layout);
    }

    /**
     * Text measure function for classes of type TextView.
     */
    public static class TextMeasurer implements YogaMeasureFunction {

        private View view;

        public TextMeasurer(View v) {
            this.view = v;
        }

        @Override
        public long measure(YogaNode node, float width, YogaMeasureMode widthMode,
                            float height, YogaMeasureMode heightMode) {
            // Null views and LayoutViews measure as 0x0, leaving their size to Yoga styles and
            // children.
            if (view != null && !(view instanceof LayoutView)) {
                // Yoga's float constraints are truncated to int pixels, and each Yoga mode is
                // mapped to an Android measure spec mode.
                view.measure(
                        View.MeasureSpec.makeMeasureSpec((int) width, toMeasureSpecMode(widthMode)),
                        View.MeasureSpec.makeMeasureSpec((int) height, toMeasureSpecMode(heightMode)));
                return YogaMeasureOutput.make(view.getMeasuredWidth(), view.getMeasuredHeight());
            } else {
                return YogaMeasureOutput.make(0, 0);
            }
        }

        /**
         * AT_MOST and EXACTLY map directly; any other mode, including Yoga's UNDEFINED, becomes
         * UNSPECIFIED.
         */
        private int toMeasureSpecMode(YogaMeasureMode measureMode) {
            if (measureMode == YogaMeasureMode.AT_MOST) {
                return View.MeasureSpec.AT_MOST;
            } else if (measureMode == YogaMeasureMode.EXACTLY) {
                return View.MeasureSpec.EXACTLY;
            } else {
                return View.MeasureSpec.UNSPECIFIED;
            }
        }
    }

}
