/*
 * Runs blocking HTTP calls through one lazily built OkHttp client and returns each outcome as an
 * HttpResponse, storing network failures in it rather than throwing. doSyncronousRequest chooses
 * how to send the payload from its runtime type, adds headers, logs the request without its query,
 * executes on the calling thread and copies status, body and headers into the result.
 * performDownload is a plain GET through the same path.
 */
package network;

import common.Strings;
import json.JsonBody;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import android.content.ContentResolver;
import android.net.TrafficStats;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static android.util.Log.d;
import static android.util.Log.e;

public abstract class NetworkRequester {

	private static final String TAG = "nw:";

	/**
	 * Volatile so the double-checked locking in getHttpClient publishes a fully built client to
	 * other threads.
	 */
	private volatile OkHttpClient client;

	/**
	 * Each map entry becomes an encoded query parameter after any already in the URL; HttpUrl.get
	 * throws IllegalArgumentException for a malformed URL.
	 */
	private String buildUrl(String url, Map params) {
		HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
		for (Object o: params.entrySet()) {
			Map.Entry<String, String> pair =  (Map.Entry<String, String>) o;
			builder.addQueryParameter(pair.getKey(), pair.getValue());
		}
		return builder.build().toString();
	}

	private OkHttpClient getHttpClient() {
		// Restricts connections to TLS 1.2 with these four suites; the spec only matters when the
		// client is first created below.
		ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.tlsVersions(TlsVersion.TLS_1_2)
				.cipherSuites(
						CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
						CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
						CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
						CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
				)
				.build();

		if (client == null) {
			synchronized (this) {
				if (client == null) {
					HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
					logging.level(HttpLoggingInterceptor.Level.NONE);
					// One shared client with 60 second connect, read and write timeouts and retry
					// on connection failure.
					client = new OkHttpClient.Builder()
							.addInterceptor(logging)
							.connectTimeout(60, TimeUnit.SECONDS)
							.readTimeout(60, TimeUnit.SECONDS)
							.writeTimeout(60, TimeUnit.SECONDS)
							.retryOnConnectionFailure(true)
							.connectionSpecs(Collections.singletonList(spec))
							.build();
				}
			}
		}
		return client;
	}

	public HttpResponse doSyncronousRequest(String method, String url, Map<String, String> headerMap, Object data, String contentType) {
		Request.Builder builder = new Request.Builder();
		RequestBody body = null;

		if (data != null) {
			// A RequestHeaders payload is unwrapped to its map and falls into the Map branch
			// below, so its entries are sent as query parameters or form fields, not as HTTP
			// headers.
			if (data instanceof RequestHeaders) {
				data = ((RequestHeaders) data).getHeaders();
			}
			if (data instanceof String) {
				if (contentType == null) {
					contentType = "text/plain";
				}
				MediaType mime = MediaType.get(contentType);
				body = RequestBody.create((String) data, mime);
			} else if (data instanceof JsonBody) {
				MediaType mime = MediaType.get("application/json");
				body = RequestBody.create(data.toString(), mime);
			} else if (data instanceof RequestBody) {
				body = (RequestBody) data;
			} else if (data instanceof Map) {
				Map params = (Map) data;
				if (method.equals("GET")) {
					url = buildUrl(url, params);
				} else {
					FormBody.Builder fbuilder = new FormBody.Builder();
					for (Object o : params.entrySet()) {
						Map.Entry<String, String> pair = (Map.Entry<String, String>) o;
						fbuilder.add(pair.getKey(), pair.getValue());
					}
					body = fbuilder.build();
				}
			}
		}

		if (headerMap != null) {
			for (Map.Entry<String, String> e: headerMap.entrySet())  {
				builder.addHeader(e.getKey(), e.getValue());
			}
		}
		// OkHttp rejects a null body for methods that need one, such as POST, and any body for
		// GET; this runs before the try, so such errors reach the caller rather than
		// HttpResponse.error.
		builder.method(method, body);
		builder.url(url);
		builder.header("Accept", "*/*");
		Request request = builder.build();
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append("Request: ");
		logBuffer.append(request.method());
		logBuffer.append(" ");
		// The query is removed so parameter values are not written to the log.
		logBuffer.append(request.url().newBuilder().query(null).build().toString());
		if (data != null) {
			logBuffer.append(" ");
			logBuffer.append(data.getClass().getSimpleName());
		}
		d(TAG, "get URL: " + request.url().newBuilder().query(null).build());
		d(TAG, logBuffer.toString());
		d(TAG, "headers: " + request.headers().names());

		HttpResponse httpResponse = new HttpResponse();
		try {
			OkHttpClient client = getHttpClient();
			// Tags this thread's socket traffic for Android usage accounting, with the thread's
			// hash code as the tag.
			TrafficStats.setThreadStatsTag(Thread.currentThread().hashCode());
			Response response = client.newCall(request).execute();
			httpResponse.statusCode = response.code();
			httpResponse.message = response.message();

			ResponseBody responseBody = response.body();
			if (responseBody != null) {
				httpResponse.body = responseBody.bytes();
			}

			Set<String> names = response.headers().names();
			Iterator<String> iterator = names.iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				// header(name) returns the last value, so a repeated header keeps only one value
				// here.
				String value = response.header(name);
				httpResponse.headers.put(name, value);
			}
			d(TAG, "Response: " + response.code() + " " + response.message());
		} catch (Exception e) {
			e(TAG, "Response error: " + e.getMessage() + ", type: " + e);
			// On failure statusCode stays 0 and only the exception message is kept.
			httpResponse.error = new RuntimeException(e.getMessage());
		}
		return httpResponse;
	}

	/**
	 * content Uris ask the ContentResolver; others look up the lowercased file extension. Returns
	 * null when the type is unknown or the lookup throws.
	 */
	public String getMimeType(Uri uri) {
		String mimeType = null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			try {
				ContentResolver cr = Strings.getContext().getContentResolver();
				mimeType = cr.getType(uri);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
		}
		return mimeType;
	}

	public HttpResponse performDownload(String url) {
		return doSyncronousRequest("GET", url, new HashMap<>(), null, null);
	}

}
