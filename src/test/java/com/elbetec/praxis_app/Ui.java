package com.elbetec.praxis_app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.elbetec.praxis_app.core.activities.KeyCreatedPopupActivity;
import com.elbetec.praxis_app.core.activities.KeyMissingPopupActivity;
import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user does and sees on the screens, under Robolectric. */
final class Ui {

    /**
     * Security key popups can start at any moment after a sync. next and nextIntent drop them
     * unless they are the screen waited for.
     */
    private static final List<String> POPUPS = Arrays.asList(KeyCreatedPopupActivity.class.getName(), KeyMissingPopupActivity.class.getName());

    /** The activity in the foreground. */
    private static ActivityController<? extends Activity> shown;

    /** Lets the app's background work and main-thread callbacks run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 600 rounds of 50 ms, about 30 s plus the idling, before the wait fails.
        for (int i = 0; i < 600; i++) {
            // Idles before each check, so callbacks that background work posted have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the app to start an activity and brings it to the foreground. */
    static <T extends Activity> T next(Class<T> expected) throws InterruptedException {
        // An array, so the lambda can hand out the intent it took.
        Intent[] next = new Intent[1];
        // a security key popup that the test does not wait for is closed, as a user would
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && (expected.getName().equals(next[0].getComponent().getClassName()) || !POPUPS.contains(next[0].getComponent().getClassName())));
        // A start that is neither the expected screen nor a popup fails here. An implicit intent
        // throws here because it has no component.
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        }
        return show(expected, next[0]);
    }

    /** Waits for the app to start an activity other than a security key popup, e.g. the browser, and gives its intent. */
    static Intent nextIntent() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && (next[0].getComponent() == null || !POPUPS.contains(next[0].getComponent().getClassName())));
        return next[0];
    }

    /** Brings the activity to the foreground as Android does: the one shown before pauses and stops, and ends if it finished. */
    static <T extends Activity> T show(Class<T> type, Intent intent) {
        // The screen before is stopped and kept unless it finished, as a back stack keeps it.
        if (shown != null && !shown.get().isDestroyed()) {
            shown.pause().stop();
            if (shown.get().isFinishing()) {
                shown.destroy();
            }
        }
        // Drops starts still queued, so later waits see only starts made after this screen opens.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // starts that came before this one are over
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shown = controller;
        // setup runs create, start, resume and makes the window visible.
        return controller.setup().get();
    }

    /**
     * Unlike StartApp.texts, this includes hidden views.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Clicks the last clickable view of the screen that shows the text (buttons come after titles). */
    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks a button of the dialog shown last. */
    static void clickDialog(String text) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        View found = null;
        for (View view : views(root, TextView.class)) {
            if (text.contentEquals(((TextView) view).getText())) {
                View clickable = view;
                // Climbs to the nearest ancestor with a click listener or a list row. A text with
                // neither yields null.
                while (clickable != null && !clickable.hasOnClickListeners() && !(clickable.getParent() instanceof AdapterView)) {
                    clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
                }
                // The last match on the screen wins, and a match with nothing clickable keeps the
                // earlier one.
                found = clickable != null ? clickable : found;
            }
        }
        assertNotNull(text, found);
        // A list row usually has no click listener of its own, so the list's item click is fired
        // with its position and id.
        if (found.getParent() instanceof AdapterView) { // a row of a list
            AdapterView<?> list = (AdapterView<?>) found.getParent();
            int position = list.getPositionForView(found);
            list.performItemClick(found, position, list.getItemIdAtPosition(position));
        } else {
            found.performClick();
        }
    }

    /**
     * Taps the form's list row with the caption, picks the entry in the picker screen that it opens
     * for a result, and hands the result back, as Android does.
     */
    static void pick(Activity form, String caption, String entry) throws InterruptedException {
        click(form, caption);
        // The caption's click must have started the picker for a result.
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        // Built directly rather than through show, so the form stays the shown screen.
        Activity picker = Robolectric.buildActivity(ListVariantsActivity.class, started.intent).setup().get();
        waitFor(() -> texts(picker).contains(entry));
        click(picker, entry);
        // Delivers the picker's result code and intent to the form's onActivityResult.
        shadowOf(form).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the picker's start is over
        }
    }

    /**
     * The QR scanner that the activity opened for a result reads the text, as the scanner library
     * reports a code it decoded, and the result is handed back.
     */
    static void scan(Activity activity, String text) throws Exception {
        // The activity must already have started the scanner for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // the device has a camera
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity scanner = Robolectric.buildActivity(QRScanController.class, started.intent).setup().get();
        View reader = views(scanner.getWindow().getDecorView(), QRCodeReaderView.class).get(0);
        // The library's private listener field, read by name. If it is renamed, this throws
        // NoSuchFieldException.
        java.lang.reflect.Field listener = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        listener.setAccessible(true);
        ((QRCodeReaderView.OnQRCodeReadListener) listener.get(reader)).onQRCodeRead(text, new PointF[0]);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the scanner's start is over
        }
        // The result is handed back only after the scanner has set it in the read callback.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Whether the screen shows a view with the text (it and its parents visible). */
    static boolean shows(Activity activity, String text) {
        return views(activity.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(view -> text.contentEquals(((TextView) view).getText()) && view.isShown());
    }

    /** Long-clicks the row of the list that shows the text. */
    static void longClickRow(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(((TextView) view).getText())) {
                View row = view;
                // The text must sit inside a list row. Otherwise the climb passes the window's
                // root and the cast fails.
                while (!(row.getParent() instanceof AdapterView)) {
                    row = (View) row.getParent();
                }
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                // Calls the list's long-click listener directly, so the list must have one set.
                list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError(text);
    }

    /** Types the texts into the screen's shown text fields, in order. */
    static void type(Activity activity, String... values) {
        List<View> fields = views(activity.getWindow().getDecorView(), EditText.class);
        // Hidden fields are skipped, so the values go to visible fields in layout order. More
        // values than fields throws.
        fields.removeIf(field -> !field.isShown());
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.get(i)).setText(values[i]);
        }
    }

    /** The texts of the dialog shown last. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return texts(dialog.getWindow().getDecorView());
    }

    /**
     * Depth first in layout order, including the view itself if it matches.
     */
    static List<View> views(View view, Class<?> type) {
        List<View> views = new ArrayList<>();
        if (type.isInstance(view)) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return views;
    }
}
