package com.elbetec.praxis_app;

import android.app.Activity;

import java.lang.reflect.Field;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.Backend;
import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The logged-in app, on the tab screen. Each test class runs in a process (JVM) of its own, as the
 * app does on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall screen shows every list row
public abstract class LoggedInTest {

    /**
     * The account the backend knows; subclasses read its data on the backend by this address.
     */
    static final String EMAIL = "anna.beispiel@example.org";

    /**
     * Subclasses set other credentials in an instance initializer, which runs before logIn.
     */
    String email = EMAIL, password = "Sonne-2024"; // the account that logs in

    Backend backend;
    Activity tabs;

    @BeforeClass
    public static void device() {
        // Runs once per test class, before any screen starts.
        Host.installKeyStore();
    }

    @Before
    public void logIn() throws Exception {
        // A fresh backend for every test, kept so tests can change and inspect it.
        backend = Host.start();
        StartApp.openFirstScreen();
        // Logs in through the account source rather than the login screen; blockingFirst returns
        // only after the login is done.
        ServiceLocator.getInstance().get(AccountSource.class).login(email, password).blockingFirst();
        tabs = Ui.show(TabActivity.class, null);
    }

    /** Taps the entry of the services page (its name's translation) and waits for the screen it opens. */
    <T extends Activity> T openService(String name, Class<T> screen) throws Exception {
        Ui.click(tabs, Strings.get("tab_services"));
        Ui.waitFor(() -> Ui.texts(tabs).contains(Strings.get(name)));
        Ui.click(tabs, Strings.get(name));
        return Ui.next(screen);
    }

    /**
     * The practice enrols the patient 47110 in the study of backend/study.json and sends a message
     * that leads to its questionnaire; the user opens the message and taps its button.
     */
    FormOverviewController openQuestionnaire() throws Exception {
        // The study must exist before the message arrives, because its button (study 7, patient
        // 47110, template 31) leads into it.
        backend.addStudy(EMAIL, new String(Backend.class.getResourceAsStream("study.json").readAllBytes(), "UTF-8"));
        backend.addNotification(EMAIL, "<notification><id>9010</id><kid><kid_id>47110</kid_id></kid><name>Ihr Fragebogen zum Schlaf</name>"
                + "<content>Bitte füllen Sie den Fragebogen aus.</content><notification_type>study</notification_type><read>false</read>"
                + "<confirmable>true</confirmable><confirmed>false</confirmed><sent_at>12.05.2024 09:00</sent_at><confirm_text>"
                + "{\"action\":\"go_directly_to_study\",\"study_id\":7,\"kid_id\":47110,\"template_id\":31}</confirm_text></notification>");
        sync();
        Ui.click(tabs, Strings.get("tab_messages"));
        Ui.waitFor(() -> Ui.texts(tabs).contains("Ihr Fragebogen zum Schlaf"));
        // The button leads into the study, so the tap waits until the studies have been stored.
        Ui.waitFor(() -> !ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile().isEmpty());
        Ui.click(tabs, "Ihr Fragebogen zum Schlaf");
        Activity message = Ui.next(MessageActivity.class);
        Ui.waitFor(() -> Ui.texts(message).contains(Strings.get("to_study").toUpperCase()));
        Ui.click(message, Strings.get("to_study").toUpperCase());
        return Ui.next(FormOverviewController.class);
    }

    /** The app's periodic sync, as its timer runs it. */
    static void sync() {
        // Runs on its own thread, as the timer does, so the test thread stays free to drive the
        // screens. It returns at once, so callers wait for its effects.
        new Thread(() -> ServiceLocator.getInstance().get(AppMessageService.class).sync()).start();
    }

    /** Waits until no sync runs (the app ignores a sync while one runs). */
    static void syncEnded() throws Exception {
        // Read by reflection, so this name must match the service's field. A null value means no
        // sync has started; a disposed one means the sync has ended.
        Field running = AppMessageService.class.getDeclaredField("infSubscriber");
        running.setAccessible(true);
        Object service = ServiceLocator.getInstance().get(AppMessageService.class);
        Ui.waitFor(() -> {
            try {
                Disposable sync = (Disposable) running.get(service);
                return sync == null || sync.isDisposed();
            } catch (IllegalAccessException e) {
                // setAccessible above rules this out; if it happens anyway, the test fails.
                throw new AssertionError(e);
            }
        });
    }
}
