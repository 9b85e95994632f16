package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView supporting pinch-zoom and dragging, keeping the image within the
 * view bounds.
 */
public class ZoomableImageView extends AppCompatImageView {

    private static final String TAG = "ZoomableImageView";

    // --- Members ---
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;

    // Store the actual intrinsic dimensions of the source (drawable/bitmap)
    private float intrinsicWidth;
    private float intrinsicHeight;

    // View dimensions (updated in onSizeChanged)
    private float viewWidth;
    private float viewHeight;

    // Min/Max scale are relative to the initial fit scale
    private static final float MIN_SCALE = 1f;   // 100% of fitted size (relative to itself)
    private static final float MAX_SCALE = 5f;   // 500% zoom relative to fitted size

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private ScaleGestureDetector scaleDetector;
    private float[] matrixValues = new float[9];

    private float currentInitialFitScale = 1f; // Stores the scale applied to fit the image initially

    private float touchSlop;
    private boolean isDraggingImage = false;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // Helper to constrain the image within the view bounds
    private void checkAndFixBounds() {
        // Retrieve current scale from matrix
        matrix.getValues(matrixValues);
        // Scale is the same on both axes, so only the X scale is read.
        float currentMatrixScale = matrixValues[Matrix.MSCALE_X];

        // Use currentMatrixScale for bounds check, not currentInitialFitScale directly
        // because the matrix scale might be different from the initial fit if user zoomed.

        float imageDisplayWidth = intrinsicWidth * currentMatrixScale;
        float imageDisplayHeight = intrinsicHeight * currentMatrixScale;

        float currentTransX = matrixValues[Matrix.MTRANS_X];
        float currentTransY = matrixValues[Matrix.MTRANS_Y];

        float deltaX = 0f;
        float deltaY = 0f;

        // Horizontal check
        if (imageDisplayWidth <= viewWidth) {
            deltaX = (viewWidth - imageDisplayWidth) / 2f - currentTransX;
        } else {
            if (currentTransX > 0) { // Gap at the left edge
                deltaX = -currentTransX;
            } else if (currentTransX + imageDisplayWidth < viewWidth) { // Gap at the right edge
                deltaX = viewWidth - (currentTransX + imageDisplayWidth);
            }
        }

        // Vertical check
        if (imageDisplayHeight <= viewHeight) {
            deltaY = (viewHeight - imageDisplayHeight) / 2f - currentTransY;
        } else {
            if (currentTransY > 0) { // Gap at the top edge
                deltaY = -currentTransY;
            } else if (currentTransY + imageDisplayHeight < viewHeight) { // Gap at the bottom edge
                deltaY = viewHeight - (currentTransY + imageDisplayHeight);
            }
        }

        // Translating only when needed leaves the matrix untouched when it is already in bounds.
        if (deltaX != 0 || deltaY != 0) {
            matrix.postTranslate(deltaX, deltaY);
        }
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // This is the matrix scale, so 1 means one image pixel per view pixel, not the fitted
            // size.
            float previousMatrixScale; // This is the scale relative to the *original image size*

            matrix.getValues(matrixValues);
            previousMatrixScale = matrixValues[Matrix.MSCALE_X];

            // Calculate what the new scale *would be* if we applied scaleFactor
            // This new scale is also relative to the original image size.
            float newMatrixScale = previousMatrixScale * scaleFactor;

            // Calculate MIN/MAX *actual image matrix scales* based on the initial fit scale
            float actualMinScale = MIN_SCALE * currentInitialFitScale;
            float actualMaxScale = MAX_SCALE * currentInitialFitScale;

            // Clamp the new_matrix_scale to the actual_min_scale and actual_max_scale
            if (newMatrixScale < actualMinScale) {
                // The factor is cut back so the result lands exactly on the limit; with a current
                // scale of 0.6 and a minimum of 0.5, it becomes 0.833.
                scaleFactor = actualMinScale / previousMatrixScale;
            } else if (newMatrixScale > actualMaxScale) {
                scaleFactor = actualMaxScale / previousMatrixScale;
            }

            // Apply the (potentially clamped) scaleFactor
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                checkAndFixBounds();
            }
            return true;
        }
    }


    private void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        resetZoomAndPosition();
    }

    /**
     * Calculates midpoint between two fingers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        // With fewer than two pointers the point is left unchanged.
        if (event.getPointerCount() < 2) {
            return;
        }
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Calculates distance between two fingers.
     */
    private float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        // The scale detector is fed every event first, because zoom changes come from its callback
        // and not from the switch below.
        scaleDetector.onTouchEvent(rawEvent);
        PointF curr = new PointF(rawEvent.getX(), rawEvent.getY());

        switch (rawEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                // Drags are applied as saved matrix plus total offset from the down point, so this
                // snapshot is the base for the whole gesture.
                savedMatrix.set(matrix);
                start.set(curr);
                isDraggingImage = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(rawEvent);
                // Fingers 10px or less apart are not treated as a pinch.
                if (oldDist > 10f) {
                    mode = ZOOM;
                    savedMatrix.set(matrix);
                    midPoint(mid, rawEvent);
                    // During a pinch the parent must not take the gesture, such as a pager swipe.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM) {
                    // Lifting one finger falls back to DRAG, measured from the remaining finger
                    // and the current (zoomed) matrix.
                    mode = DRAG;
                    int remainingIndex = rawEvent.getActionIndex() == 0 ? 1 : 0;
                    start.set(rawEvent.getX(remainingIndex), rawEvent.getY(remainingIndex));
                    savedMatrix.set(matrix);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    // Zooming is handled by ScaleListener's onScale
                } else if (mode == DRAG) {
                    if (isDraggingImage) {
                        matrix.set(savedMatrix);
                        float deltaX = curr.x - start.x;
                        float deltaY = curr.y - start.y;
                        matrix.postTranslate(deltaX, deltaY);
                        checkAndFixBounds();
                    } else {
                        float deltaXRaw = Math.abs(curr.x - start.x);
                        float deltaYRaw = Math.abs(curr.y - start.y);

                        // Panning starts only once movement passes the touch slop and the image is
                        // zoomed past its fit. Otherwise the parent keeps the swipe.
                        if (deltaXRaw > touchSlop || deltaYRaw > touchSlop) {
                            matrix.getValues(matrixValues);

                            // Compare current *actual image matrix scale* with
                            // the *currentInitialFitScale*.
                            // If the actual displayed image size is larger than its initial fitted size,
                            // then it's "zoomed in" and we can pan.
                            // We add a small epsilon to avoid floating point issues.
                            if (matrixValues[Matrix.MSCALE_X] > currentInitialFitScale + 0.01f) {
                                isDraggingImage = true;
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            // If it's still effectively at or below the initial fit scale,
                            // do nothing here, allowing the parent to handle the swipe.
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Intercept is handed back to the parent only if this view took it.
                if (isDraggingImage || mode == ZOOM) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                mode = NONE;
                isDraggingImage = false;
                break;
        }

        // The matrix is not applied before the first size pass.
        if (viewWidth > 0) {
            setImageMatrix(matrix);
            invalidate();
        }

        // All events are consumed so that MOVE and UP keep arriving after DOWN.
        return true;
    }

    /**
     * Public method to reset zoom and position, e.g. when a new image is loaded
     * or view dimensions change.
     */
    public void resetZoomAndPosition() {
        matrix.reset();

        // Without both view and image sizes, the fit scale falls back to 1, so zoom limits use raw
        // matrix scale until a real reset happens.
        if (viewWidth > 0 && viewHeight > 0 && intrinsicWidth > 0 && intrinsicHeight > 0) {
            float scaleX = viewWidth / intrinsicWidth;
            float scaleY = viewHeight / intrinsicHeight;

            // Calculate the initial fit scale and store it
            currentInitialFitScale = Math.min(scaleX, scaleY);
            matrix.setScale(currentInitialFitScale, currentInitialFitScale);

            // Center the image
            float dx = (viewWidth - (intrinsicWidth * currentInitialFitScale)) / 2f;
            float dy = (viewHeight - (intrinsicHeight * currentInitialFitScale)) / 2f;
            matrix.postTranslate(dx, dy);
        } else {
            // If dimensions are not valid, reset to default scale and position
            currentInitialFitScale = 1f;
            // No need to set scale/translate here, as matrix.reset() already handles default.
        }
        setImageMatrix(matrix);
        invalidate();
    }

    // Call resetZoomAndPosition after setting image
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm != null) {
            this.intrinsicWidth = bm.getWidth();
            this.intrinsicHeight = bm.getHeight();
        } else {
            this.intrinsicWidth = 0;
            this.intrinsicHeight = 0;
        }
        resetZoomAndPosition(); // Always reset on new image
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            // Drawables with no intrinsic size report -1; that fails the positive checks and
            // counts as no image.
            this.intrinsicWidth = drawable.getIntrinsicWidth();
            this.intrinsicHeight = drawable.getIntrinsicHeight();
        } else {
            this.intrinsicWidth = 0;
            this.intrinsicHeight = 0;
        }
        // The base constructor may call this before field initializers have run.
        if (matrix != null) {
            resetZoomAndPosition(); // Always reset on new drawable
        }
    }
}
