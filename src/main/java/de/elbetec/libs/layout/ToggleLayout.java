package de.elbetec.libs.layout;

import android.content.Context;
import android.view.MotionEvent;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * A YLayout that can be pressed: setOn while a touch holds it, setOff when the touch ends; its
 * clicks come as a stream. Subscriptions of the component go into disposables.
 */
public class ToggleLayout extends YLayout {

    public final CompositeDisposable disposables = new CompositeDisposable();

    public ToggleLayout(Context context) {
        super(context);
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                setOn();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // CANCEL counts as a release too. Without a click listener the view may get no
                // further event after DOWN, and then setOff never comes.
                setOff();
            }
            // Returning false leaves the event to the view, so clicks still work; this listener
            // only watches.
            return false;
        });
    }

    /** Clicks on this layout's view, as a stream of the layout; subscribing sets the click listener. */
    public Observable<ToggleLayout> onClick() {
        // Each subscription replaces the view's click listener; only the latest subscriber gets
        // clicks.
        return Observable.create(emitter -> view.setOnClickListener(v -> emitter.onNext(this)));
    }

    public void setOn() {
    }

    public void setOff() {
    }
}
