package com.elbetec.praxis_app.ui;

import android.app.AlertDialog;
import android.content.Context;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * An alert with a title, a message, a positive button and, unless its text is null, a negative
 * one, shown at once; getObservable emits the button the user taps (cancelling counts as CANCEL).
 */
public class DialogHelper {

    public enum ClickType { OK, CANCEL }

    /**
     * A PublishSubject passes on only taps made after subscribing, so getObservable must be
     * subscribed before the user can tap.
     */
    private final PublishSubject<ClickType> clicks = PublishSubject.create();

    public DialogHelper(Context context, String title, String message, String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> clicks.onNext(ClickType.OK))
                .setOnCancelListener(dialog -> clicks.onNext(ClickType.CANCEL));
        if (negative != null) {
            // The negative button emits CANCEL, the same as cancelling by back or a tap outside.
            builder.setNegativeButton(negative, (dialog, which) -> clicks.onNext(ClickType.CANCEL));
        }
        builder.show();
    }

    public Observable<ClickType> getObservable() {
        // Only the first tap is emitted, then the stream completes.
        return clicks.take(1);
    }

    /** The positive tap only; a cancel ends the stream without an item. */
    public Observable<ClickType> getOnlyPositiveObservable() {
        // A cancel completes the stream empty.
        return getObservable().filter(type -> type == ClickType.OK);
    }
}
