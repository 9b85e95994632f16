/*
 * Builds one HTTP request with OkHttp through chained setters, then runs it as an enqueued call
 * with a callback, as an Observable, or as a blocking call. Every run goes through makeCall, which
 * picks or creates a shared client, turns the parameters into a query string or a multipart body,
 * adds Basic auth and returns a Call that has not started. Setters must run before a perform
 * method, because makeCall reads the fields at that moment. Clients live in a static pool shared
 * by all instances.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.core.Observable;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.utils.CertificatePinningHelper;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import common.ServiceLocator;

@Deprecated
public class RequestBuilder {

    private static final String TAG = "services.RequestBuilder";
    /**
     * Sent as the URL query for get and delete and as a multipart body otherwise; parameters(...)
     * may set it to null, and an empty map sends nothing.
     */
    private HashMap<String,Object> parameters = new HashMap<String, Object>();
    /**
     * method defaults to get and is upper-cased only when the request is built, so any casing
     * works.
     */
    private String rawBody, method = "get";
    private String url, username, password;

    private NetworkManager.Callback callback;

    private HttpQueryBuilder querybuilder;
    @Deprecated
    private int cacheSeconds = 0;
    @Deprecated
    private Boolean loadFromCacheOnFailure = false;
    private Boolean usePraxisUrl = false, useOurCertificate = false;

    /**
     * Static pool keyed by nocert, cert or cert-local, so at most three clients exist per process,
     * each configured by whichever instance built it first.
     */
    private static Map<String,OkHttpClient> clientPool = new HashMap<String,OkHttpClient>();

    public RequestBuilder() {
    }

    /*
    ---
    CONFIG
    ---
     */

    public RequestBuilder parameters(HashMap<String,Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    public RequestBuilder parameters(HttpQueryBuilder querybuilder) {
        // This builder is kept and later filled with the parameters map through setParams in
        // makeCall, so running the request changes it.
        this.querybuilder = querybuilder;
        return this;
    }

    /*
    ---
    UTILS
    ---
     */

    private String getResourceString(String key) {

        // Looks up a string resource by its name at runtime; any failure, such as an unknown name,
        // is logged and yields null.
        Context context = MyApplication.getAppContext();

        try {
            return context.getResources()
                    .getString(context.getResources()
                            .getIdentifier(key, "string", context.getPackageName()));
        } catch(Exception e) {
            Log.e(TAG, "error by accessing string resources: " + e.getMessage());
            return null;
        }

    }

    private Call makeCall() {

        Context currentContext = MyApplication.getAppContext();
        String url = this.url;
        if (usePraxisUrl) {
            url = ((NetworkingService)ServiceLocator.getInstance().get(NetworkingService.class)).getApiBaseUrl() + this.url;
        }

        OkHttpClient client = null;
        // Plain substring match on the whole URL, so a path or query containing either text also
        // counts.
        boolean localHost = url.contains("192.168.0") || url.contains("datastore.host.example");
        // Example: useOurCertificate set and a URL containing 192.168.0 gives cert-local; without
        // useOurCertificate the key is nocert whatever the host.
        String clientKey = (useOurCertificate) ? (localHost ? "cert-local" : "cert") : "nocert";

        if (!clientPool.containsKey(clientKey)) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // security

            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
                    )
                    .build();

            Log.d(TAG, "using conn specs");
            // Replaces OkHttp's default spec list, limiting connections to TLS 1.2 with the four
            // suites above; a server offering none of them fails the handshake, and plain http
            // URLs are refused because ConnectionSpec.CLEARTEXT is not listed.
            builder.connectionSpecs(Collections.singletonList(spec));

            if (useOurCertificate) {

                try {
                    CertificatePinningHelper helper = new CertificatePinningHelper();

                    // local hosts: accept any certificate and any hostname

                    if (localHost) {
                        helper.allowUntrusted();
                        builder.hostnameVerifier((host, session) -> {
                            Log.d(TAG, "hostname verifier called: " + host);
                            return true;
                        });
                        Log.d(TAG, "using custom certificate allowing all");
                    } else {
                        // pin the bundled CA certificate and verify hostnames strictly
                        helper.pin(currentContext.getAssets().open("ca_cert.pem"));
                        builder.hostnameVerifier(new StrictHostnameVerifier());
                        Log.d(TAG, "using custom certificate");
                    }

                    // Both branches end here: the helper's SSLContext and trust manager replace
                    // the default trust for this pooled client.
                    builder.sslSocketFactory(helper.getSslContext().getSocketFactory(), helper.getTrustManager());

                } catch (GeneralSecurityException e) {
                    Log.e(TAG, "GeneralSecurityException by loading certificate: " + e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, "IOException by loading certificate: " + e.getMessage());
                }

            }

            // timeouts (seconds)

            builder.connectTimeout(10, TimeUnit.SECONDS);
            builder.writeTimeout(5, TimeUnit.SECONDS);
            // Connect 10 s, write 5 s, read 30 s, fixed for every pooled client.
            builder.readTimeout(30, TimeUnit.SECONDS);

            // add to pool

            client = builder.build();
            clientPool.put(clientKey, client);

        } else {
            client = clientPool.get(clientKey);
        }

        // get request body
        RequestBody body = null;

        // Only get and delete, in any case, skip the body; post, put, patch and any other verb
        // take the body branch.
        if (this.method.equalsIgnoreCase("get") || this.method.equalsIgnoreCase("delete")) {
            // no request body allowed by get or delete

            if (parameters != null && parameters.size() > 0) {

                if (this.querybuilder == null) {
                    this.querybuilder = new HttpQueryBuilder();
                }

                // Parameters are pushed into the query builder on every makeCall, including a
                // builder given through parameters(HttpQueryBuilder).
                this.querybuilder.setParams(parameters);
            }

            if (this.querybuilder != null) {

                // apply query parameters to url

                HttpUrl.Builder httpBuilder = HttpUrl.get(url).newBuilder();
                String query = querybuilder.build();
                // Keeps a query already in the URL: with url ...?b=1 and a built query c=2 the
                // result is b=1&c=2; an empty built query leaves b=1 alone.
                String existingQuery = HttpUrl.get(url).encodedQuery();
                if (existingQuery != null && !existingQuery.isEmpty()) {
                    query = (query == null || query.isEmpty()) ? existingQuery : existingQuery + "&" + query;
                }
                httpBuilder.encodedQuery(query);
                HttpUrl parsedUrl = httpBuilder.build();

                url = parsedUrl.toString();
            }

        } else { // all other methods want a request body

            if (parameters != null && parameters.size() > 0) {

                if (this.querybuilder == null) {
                    this.querybuilder = new HttpQueryBuilder();
                }

                this.querybuilder.setParams(parameters);
            }

            if (this.querybuilder != null) {
                body = this.querybuilder.buildMultipartBody();
            }

            // rawBody takes precedence: when both are set, the multipart body is built and then
            // replaced by the JSON body.
            if (rawBody != null) {
                body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), rawBody);
            }

        }

        Request.Builder requestBuilder = new Request.Builder();

        // Basic auth is added only when both credentials resolved; a missing resource leaves the
        // request without an Authorization header.
        if (username != null && password != null) {
            requestBuilder.header("Authorization", Credentials.basic(this.username, this.password));
        }

        requestBuilder.url(url);
        requestBuilder.method(method.toUpperCase(), body);

        return client.newCall(requestBuilder.build());
    }

    /*
    ---
    SETTERS
    ---
     */

    public RequestBuilder auth(String project) {
        // Resource names are auth_<project>_login and auth_<project>_password with the project
        // lower-cased, e.g. auth("Shop") reads auth_shop_login; project must not be null.
        this.username = getResourceString("auth_" + project.toLowerCase() + "_login");
        this.password = getResourceString("auth_" + project.toLowerCase() + "_password");
        return this;
    }

    @Deprecated
    public RequestBuilder doNotLoadFromCacheOnFailure() {
        return this;
    }

    @Deprecated
    public RequestBuilder loadFromCacheOnFailure() {
        return this;
    }

    public RequestBuilder method(String method) {
        this.method = method;
        return this;
    }

    /**
     * execute this network request and receive results by callback
     */
    public void perform() {
        try {
            // tag thread by arbitrary number
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000,9999));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // makeCall runs on the calling thread, while enqueue runs the call on OkHttp's dispatcher,
        // so the callback methods fire on a background thread.
        Call call = makeCall();
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int size = response.headers().size();
                for (int i = 0; i < size; i++) {
                }

                // A response body can be read only once; its full text is what the callback
                // receives.
                String responseData = response.body().string();
                response.body().close();

                callback.onResponse(responseData);
            }

        });
    }

    /**
     * execute this network request and receive results as an observable stream
     */
    public Observable<Response> performAsObservable() {

        // defer postpones makeCall and execute until subscription, so each subscriber sends its
        // own blocking request on the subscribing thread, and any exception, including one from
        // makeCall, arrives as onError rather than being thrown.
        return Observable.defer(() -> {
            Call call;

            try {
                // tag thread by arbitrary number
                TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000,9999));
                call = makeCall();
                Response response = call.execute();
                return Observable.just(response);
            } catch(Exception e) {
                return Observable.error(e);
            }
        });
    }

    /**
     * Blocks the calling thread, so it cannot run on Android's main thread; an IOException is
     * logged and turned into null, while runtime exceptions from makeCall still propagate.
     */
    public Response performSync() {

        Call call;

        try {
            // tag thread by arbitrary number
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000,9999));
            call = makeCall();
            return call.execute();
        } catch (IOException e) {
            Log.e("nw:", "got error: " + e.getMessage());
            return null;
        }
    }

    public String performSyncAsString() {
        Response response = this.performSync();

        // A null from performSync and a failure while reading the body both end in null.
        if (response != null) {
            try {
                return response.body().string();
            } catch (Exception e) {
                Log.e(TAG, "performSyncAsString got error: " + e.getMessage());
                response.close();
                return null;
            }
        }

        return null;
    }

    public RequestBuilder praxisUrl(String path) {
        // Only stores the relative path; the base URL is looked up when the request is built.
        this.usePraxisUrl = true;
        this.url = path;
        return this;
    }

    public RequestBuilder rawBody(String rawBody) {
        this.rawBody = rawBody;
        return this;
    }

    public RequestBuilder url(String url) {
        // Switches back to an absolute URL, undoing an earlier praxisUrl.
        this.usePraxisUrl = false;
        this.url = url;
        return this;
    }

    @Deprecated
    public RequestBuilder useCacheForSeconds(int seconds) {
        return this;
    }

    public RequestBuilder useCallback(NetworkManager.Callback callback) {
        // perform reports its results only through this callback, so it must be set before
        // perform.
        this.callback = callback;
        return this;
    }

    public RequestBuilder useOurCertificate() {
        // Selects a pooled client with the certificate setup; nothing on this instance switches it
        // off again.
        this.useOurCertificate = true;
        return this;
    }

}
