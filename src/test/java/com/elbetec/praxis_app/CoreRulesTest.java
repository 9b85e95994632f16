/*
 * Checks the services that the app's features build on: per-class sharing in the service locator,
 * subscription container pruning, string lookup fallback, XML error parsing, offline
 * short-circuiting, and token refresh on expiry. The last two start the backend through Host and
 * send requests through NetworkingService; the others need no backend. The key store is installed
 * once before the class so that the app's start can find it.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;


import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.XMLHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import Z3.a_2;
import backend.Backend;
import common.ActionContext;
import common.ServiceLocator;
import common.Strings;
import e4.TranslationManager;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import xml.XmlResponse;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * An empty type, used only to see whether the locator builds it while it is building Outer.
     */
    public static class Inner {
    }

    public static class Outer {
        /**
         * Resolved during Outer's construction, so the locator must allow a lookup while another
         * lookup is still in progress.
         */
        final Inner inner = ServiceLocator.getInstance().get(Inner.class);
    }

    @BeforeClass
    public static void device() {
        Host.installKeyStore();
    }

    @Test
    public void serviceLocatorSharesOneInstancePerClassAndBuildsNestedServices() {
        Outer outer = ServiceLocator.getInstance().get(Outer.class);
        // A second get for the same class must return the very same instance.
        assertSame(outer, ServiceLocator.getInstance().get(Outer.class));
        assertSame(outer.inner, ServiceLocator.getInstance().get(Inner.class));
    }

    @Test
    public void appContainerPurgeDropsOnlyDisposedSubscriptions() {
        a_2 container = new a_2();
        Disposable done = Disposable.empty(), running = Disposable.empty();
        container.add(done);
        container.add(running);
        done.dispose();
        container.e();
        assertEquals(1, container.f());
        assertFalse(running.isDisposed());
    }

    @Test
    public void stringsUseTheCurrentLanguageThenTheDefaultThenTheKey() {
        TranslationManager translations = TranslationManager.getInstance();
        // The empty language code holds the default table. only_default exists there but not in
        // xx, so looking it up exercises the fallback.
        translations.setTranslations("", Collections.singletonMap("only_default", "default"), RuntimeEnvironment.getApplication());
        translations.setTranslations("xx", Collections.singletonMap("app_name", "translated"), RuntimeEnvironment.getApplication());
        translations.currentLanguage = "xx";
        assertEquals("translated", Strings.get("app_name"));
        assertEquals("default", Strings.get("only_default"));
        // A key missing from both tables comes back unchanged.
        assertEquals("Der Server hat geantwortet.", Strings.get("Der Server hat geantwortet."));
    }

    @Test
    public void backendErrorsAndNonXmlAnswersAreTold() {
        // A JSON body is not XML and parses to null.
        assertNull(XmlResponse.parse("{\"json\": true}"));
        XMLHelper.XmlException error = XMLHelper.responseError(XmlResponse.parse("<error><code>100</code><message>gone</message></error>"));
        assertEquals(100, error.code);
        // An ordinary XML answer without an error element yields no error.
        assertNull(XMLHelper.responseError(XmlResponse.parse("<patients><patient_id>1</patient_id></patients>")));
    }

    @Test
    public void offlineRequestsFailWithoutCallingTheBackend() throws Exception {
        Backend backend = Host.start();
        // Drops the internet capability from the active network and forces a reachability recheck,
        // so the request is expected to fail before any HTTP call.
        Host.offline();
        ActionContext result = ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequest("GET", "patient_api/v2/patients", "new_access_token", new ActionContext(""))
                .subscribeOn(Schedulers.io()).blockingFirst();
        assertEquals(ActionContext.ResultStatus.ERROR, result.status);
        assertEquals(Strings.get("error_no_internet_connection"), result.message);
        // Zero requests show that the failure came from the reachability check, not from the
        // server.
        assertEquals(0, backend.requestCount());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
        Backend backend = Host.start();
        // A short token lifetime, so that the sleep below lets the first token expire before the
        // request.
        backend.expiresIn = 3;
        ServiceLocator.getInstance().get(com.elbetec.praxis_app.account.AccountSource.class)
                .login("anna.beispiel@example.org", "Sonne-2024").subscribeOn(Schedulers.io()).blockingFirst();
        String first = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken().accessToken;
        Thread.sleep(3100);
        // The 401-handling variant is expected to refresh the token and repeat the call; success
        // together with a changed access token shows both happened.
        ActionContext result = ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("GET", "patient_api/v2/patients", "new_access_token", new ActionContext(""))
                .subscribeOn(Schedulers.io()).blockingFirst();
        assertEquals(ActionContext.ResultStatus.SUCCESS, result.status);
        assertNotEquals(first, ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken().accessToken);
    }
}
