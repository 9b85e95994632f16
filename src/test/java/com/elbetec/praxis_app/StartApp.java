package com.elbetec.praxis_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.MainActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import common.Strings;
import e4.TranslationManager;

/**
 * The app's start on its host: starts the backend stand-in on localhost and points the app at it,
 * boots the app as Android would (the Application from the manifest, then the launcher activity),
 * follows its routing to the first screen a user sees, prints that screen's texts and writes a PNG
 * of it to target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 * With -Dlogin="e-mail password" (an account of stubs/test/backend/accounts.xml) it then logs in
 * on the login screen, as a user would, and shows the screen that follows (target/login-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void device() {
        // Runs once before the class's test, ahead of Host.start().
        Host.installKeyStore();
    }

    @Test
    public void start() throws Exception {
        Host.start();
        Activity screen = openFirstScreen();
        print(screen, "start-screen");
        String login = System.getProperty("login");
        // Logs in only if the first screen is the launch screen. Any other first screen is just
        // printed.
        if (login != null && screen instanceof LaunchActivityII) {
            Ui.click(screen, Strings.get("login"));
            Activity form = Ui.next(LoginActivity.class);
            // Splits only at the first space: the e-mail, then the password, which may itself hold
            // spaces. With no space, only the e-mail is typed.
            Ui.type(form, login.split(" ", 2));
            Ui.click(form, Strings.get("login"));
            // Stops either on the next screen or on an error dialog. A progress dialog alone does
            // not end the wait.
            Ui.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null || alert());
            // On an error, the login form is printed with the dialog's texts. Otherwise the tab
            // screen that was started is printed.
            print(alert() ? form : Ui.next(TabActivity.class), "login-screen");
        }
    }

    private static boolean alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Progress dialogs do not count as an alert, since one may show while the login runs.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
    }

    private static void print(Activity screen, String name) throws Exception {
        // Runs pending layout and callbacks, so the texts and the picture are the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        if (alert()) {
            System.out.println("Dialog: " + Ui.dialogTexts());
        }
        // The path is relative to the working directory, which is the module root under Maven.
        File png = new File("target/" + name + ".png");
        writePng(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Starts the launcher activity and follows the activities it starts to the first one that stays. */
    static Activity openFirstScreen() throws InterruptedException {
        // The app loads its German translations in the background while the launcher shows its title.
        for (int i = 0; i < 100 && !"de".equals(TranslationManager.getInstance().currentLanguage); i++) {
            Thread.sleep(50);
        }
        Activity activity = Ui.show(MainActivity.class, null);
        Intent next;
        // Follows a start only while the current activity has finished. A screen that starts
        // another but stays is the one returned.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && activity.isFinishing()) {
            activity = Ui.show(activityClass(next), next);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Needs an explicit intent, because an implicit one has no component and throws here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of all shown text views, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden subtrees are skipped, unlike Ui.texts, so the printout lists only what a user
        // sees.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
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

    static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor must be laid out already, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
