package com.elbetec.praxis_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.elbetec.praxis_app.core.services.NetworkingService;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import backend.Backend;
import common.ServiceLocator;
import e4.TranslationManager;
import keystore.AndroidKeyStoreProvider;
import network.ReachabilityService;

/**
 * What a device and its network give the app under Robolectric: the AndroidKeyStore, a trust store
 * that holds the backend stand-in's CA, the backend itself on localhost, and a validated internet
 * connection.
 */
public final class Host {

    /**
     * Only one backend runs at a time. start() stops the previous one before making a new one.
     */
    private static Backend backend;

    /** The device's AndroidKeyStore; call it before the app starts (e.g. in @BeforeClass) so that the app's start finds it. */
    public static void installKeyStore() {
        Provider installed = Security.getProvider(AndroidKeyStoreProvider.NAME);
        // The class is compared as well as the name. A provider under this name left by another
        // Robolectric sandbox is a different class, and it is swapped for this sandbox's own.
        if (installed == null || installed.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(AndroidKeyStoreProvider.NAME); // one of another Robolectric sandbox
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** Starts a new backend stand-in (its accounts fresh from its data file), points the started app's settings at it and puts the device online. */
    public static Backend start() throws Exception {
        // The keystore must be in place before the app's start touches it.
        installKeyStore();
        if (backend != null) {
            backend.stop();
        }
        // The trust store is set before any connection is made, because the default SSL context
        // reads these properties when it is first built.
        trust();
        // This runs before the backend starts, so the foreground lifecycle exists when the app
        // first reacts to it.
        processStart();
        backend = new Backend().start();
        // The base URL changes with every start, so the networking service is pointed at it again
        // each time.
        ServiceLocator.getInstance().get(NetworkingService.class).setApiBaseUrl(backend.baseUrl());
        // the video consultation's line (OVSService) and the news feed are read from the translations
        TranslationManager.getInstance().setTranslations("", Map.of("api_base_url", backend.baseUrl() + "/", "news_feed_url", backend.baseUrl() + "/news.xml"),
                RuntimeEnvironment.getApplication());
        // The network comes online last, so the reachability recheck finds the backend already
        // running.
        online();
        return backend;
    }

    /**
     * A device creates the app's content providers when its process starts; Robolectric creates
     * them on first use, so the one that follows the app's coming to the foreground is made here.
     */
    private static void processStart() {
        // After its setup the state leaves INITIALIZED, so later starts skip this.
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.INITIALIZED) {
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.elbetec.praxis_app.lifecycle-process");
        }
    }

    public static Backend backend() {
        return backend;
    }

    /** The device's trust store holds the stand-in's CA, as a CA that the user installed would be. */
    static void trust() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which must happen before entries can be set.
        store.load(null, null);
        store.setCertificateEntry("backend-stand-in", Backend.rootCertificate());
        File file = File.createTempFile("truststore", ".p12");
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        // The type and password must match the store written above, or it cannot be opened.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** The active network loses its internet, and the app checks its reachability again. */
    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi without the INTERNET capability: a network stays active but counts as offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
        // The app checks again now instead of going on with its last result.
        ServiceLocator.getInstance().get(ReachabilityService.class).forceRecheck();
    }

    /** The active network gets internet and is validated, and the app checks its reachability again. */
    public static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build());
        ServiceLocator.getInstance().get(ReachabilityService.class).forceRecheck();
    }
}
