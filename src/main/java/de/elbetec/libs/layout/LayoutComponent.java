package de.elbetec.libs.layout;

import android.content.Context;
import android.view.MotionEvent;

import io.reactivex.rxjava3.core.Observable;

/**
 * A LayoutView that can be pressed: onDown when a touch starts, onUp when it ends.
 */
public class LayoutComponent extends LayoutView {

    public LayoutComponent(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            onDown();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            onUp();
        }
        // The hooks only watch; the result still comes from RelativeLayout, so click handling is
        // unchanged.
        return super.onTouchEvent(event);
    }

    /**
     * Hook for the pressed look. Without a click listener the view gets no further events, so no
     * onUp follows.
     */
    public void onDown() {
    }

    public void onUp() {
    }

    /**
     * Clicks on this component, as a stream of the component; subscribing sets the click listener.
     */
    public Observable<LayoutComponent> onClick() {
        // Each subscription replaces the view's click listener, so only the latest subscriber gets
        // clicks. Disposing leaves the listener set.
        return Observable.create(emitter -> setOnClickListener(v -> emitter.onNext(this)));
    }
}
