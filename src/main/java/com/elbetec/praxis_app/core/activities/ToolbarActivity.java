package com.elbetec.praxis_app.core.activities;

import common.ServiceLocator;
import common.Strings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.ui.YToolbar;

import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Arrays;

/**
 * Base of the app's screens. A screen builds its content under root, whose first child is the
 * toolbar, adds root.view with addContentView and lays root out in onFirstLayoutPass and
 * onLayoutChange (see attachLayoutListeners). Subscriptions in disposables end with the screen.
 * While a screen is resumed it reacts to the "account" messages of the AppMessageService:
 * handle401Error and handleErrorCodes say how.
 */
public class ToolbarActivity extends AppCompatActivity {

    protected static final String TAG = "ToolbarActivity";

    protected YLayout root;
    protected YToolbar toolbar;
    protected CompositeDisposable disposables = new CompositeDisposable();

    /** Subscriptions that last while the screen is resumed. */
    private CompositeDisposable resumedDisposables;
    private ProgressDialog busyDialog;
    private boolean running;
    /**
     * -1 until the first size report. attachLayoutListeners and setInsets read a negative width as
     * not yet laid out.
     */
    private int width = -1;
    private int height = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new YLayout(this);
        root.applyStyles("app-background");
        toolbar = new YToolbar(this);
        toolbar.setBackClickListener(this::onBackPressed);
        // Appended here first, so the toolbar stays root's first child above all a subclass
        // appends.
        root.appendChild(toolbar);
    }

    /**
     * Reports the size that root has in the window: to onFirstLayoutPass once, then to
     * onLayoutChange whenever it changes. The size is read from root's parent, because applying
     * the layout fixes the size of root.view itself.
     */
    protected void attachLayoutListeners() {
        root.view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            View parent = (View) root.view.getParent();
            // No parent yet, or the same size as last time: nothing to report, so repeated layout
            // passes cause no new layout.
            if (parent == null || (parent.getWidth() == width && parent.getHeight() == height)) return;
            // Decided before width is overwritten, since -1 marks that no size has been reported
            // yet.
            boolean first = width < 0;
            width = parent.getWidth();
            height = parent.getHeight();
            if (first) {
                onFirstLayoutPass(width, height);
            } else {
                onLayoutChange(width, height);
            }
        });
    }

    protected void onFirstLayoutPass(int w, int h) {
    }

    protected void onLayoutChange(int w, int h) {
    }

    /**
     * Keeps the content clear of the system bars and the keyboard when the window lays out behind
     * them, by padding root with their insets.
     */
    protected void setInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(root.view, (v, insets) -> {
            // Asking for both types gives the larger inset per side. With the keyboard open, the
            // bottom padding covers it, not just the navigation bar.
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            root.setPadding(YogaEdge.LEFT, i.left);
            root.setPadding(YogaEdge.TOP, i.top);
            root.setPadding(YogaEdge.RIGHT, i.right);
            root.setPadding(YogaEdge.BOTTOM, i.bottom);
            // New padding needs a new layout. Before the first pass, onFirstLayoutPass will lay
            // out with it anyway.
            if (width >= 0) onLayoutChange(width, height);
            // CONSUMED keeps child views from padding for the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    protected void hideToolbar() {
        toolbar.setDisplay(YogaDisplay.NONE);
    }

    public void showBusy() {
        showBusy(null, "");
    }

    /**
     * Shows a spinner with the title and message that the user cannot dismiss, until hideBusy.
     */
    public void showBusy(String title, String message) {
        // Dismisses a spinner already shown, so only one is ever open and busyDialog refers to it.
        hideBusy();
        busyDialog = ProgressDialog.show(this, title, message, true, false);
    }

    public void hideBusy() {
        if (busyDialog != null) busyDialog.dismiss();
        busyDialog = null;
    }

    public boolean isBusy() {
        return busyDialog != null;
    }

    /**
     * Title and message are text keys; a message without a text is shown as it is.
     */
    public void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(Strings.get(title))
                .setMessage(Strings.has(message) ? Strings.get(message) : message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Between onStart and onStop.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * The answer comes to onRequestPermissionsResult.
     */
    public void requestPermissionsOld(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * The session could not be renewed ("401_error", its description says why): the user logs in
     * again on ReloginActivity. Screens before login, and the relogin screen itself, override this.
     */
    protected void handle401Error(@NonNull AppMessageEvent event) {
        startActivity(new Intent(this, ReloginActivity.class)
                .putExtra(ReloginActivity.EXTRA_LOGOUT_REASON, event.description)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Called on resume: from then until the pause, a session that could not be renewed goes to
     * handle401Error, and backend answers that keep the app from working ("410_error": the app
     * version is no longer supported, "503_error": the service is down) open BackendInfoActivity,
     * which explains them. Screens that must not be covered override this.
     */
    protected void handleErrorCodes() {
        // Relies on onResume creating resumedDisposables before this call, so an override must add
        // only to it and only from here.
        resumedDisposables.add(accountMessages("401_error").subscribe(this::handle401Error));
        resumedDisposables.add(accountMessages("410_error", "503_error").subscribe(event ->
                startActivity(new Intent(this, BackendInfoActivity.class)
                        .putExtra(BackendInfoActivity.EXTRA_ERROR_CODE, event.message)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))));
    }

    /**
     * The "account" messages with one of these texts, on the main thread.
     */
    private Observable<AppMessageEvent> accountMessages(String... messages) {
        return ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                .filter(event -> "account".equals(event.type) && Arrays.asList(messages).contains(event.message))
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void onStart() {
        super.onStart();
        running = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new container on each resume: the one disposed in onPause would at once dispose
        // anything added to it.
        resumedDisposables = new CompositeDisposable();
        handleErrorCodes();
    }

    @Override
    protected void onPause() {
        // Disposed before super.onPause, so a paused screen covered by another no longer reacts.
        // Only the resumed screen opens ReloginActivity or BackendInfoActivity.
        resumedDisposables.dispose();
        super.onPause();
    }

    @Override
    protected void onStop() {
        running = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A spinner still open is dismissed so it does not outlive the screen.
        hideBusy();
        // Ends every subscription made in disposables, such as the key events of TabActivity.
        disposables.dispose();
        super.onDestroy();
    }
}
