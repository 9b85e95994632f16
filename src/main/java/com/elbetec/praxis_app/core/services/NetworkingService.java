/*
 * Sends HTTP requests to the app's backend and turns each response into an ActionContext carrying
 * a status, a message and keyed results such as "code", "xml", "json" and "response". The Rx entry
 * points either take one reachability status or wrap the given context, then call the blocking
 * request methods. Those methods refuse to run on the main looper, build an Authorization header,
 * prefix the stored base URL and call the inherited doSyncronousRequest. Responses are read as
 * XML, or as JSON depending on the method and the Content-Type. The 401-handling variants get or
 * refresh an access token through AuthTokenService, retry once with a bearer token, and post app
 * message events for 410 and 503 codes.
 */
package com.elbetec.praxis_app.core.services;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Looper;
import android.util.Log;

import storage.PreferenceStore;

import json.JsonBody;

import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.XMLHelper;

import xml.XmlResponse;

import network.HttpResponse;
import network.NetworkRequester;
import network.ReachabilityService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import okhttp3.Credentials;

public class NetworkingService extends NetworkRequester {

	/**
	 * Base URL used when no value is stored in preferences, or when preferences are unavailable.
	 */
	public static final String API_BASE_URL_DEFAULT = "https://backend.clinic-app.example";

	/**
	 * Preference key shared by the constructor and setApiBaseUrl.
	 */
	private static final String API_BASE_URL_KEY = "pa_api_base_url";

	/**
	 * Expected without a trailing slash, since getApiBaseUrl adds one before paths are appended.
	 */
	private String apiBaseUrl;

	/**
	 * Loads the base URL saved by setApiBaseUrl and falls back to the default when the key is
	 * absent or PreferenceStore returns no preferences.
	 */
	public NetworkingService() {
		super();

		SharedPreferences mSettings = PreferenceStore.getPreferences();
		if (mSettings != null) {
			this.apiBaseUrl = mSettings.getString(API_BASE_URL_KEY, API_BASE_URL_DEFAULT);
		} else {
			this.apiBaseUrl = API_BASE_URL_DEFAULT;
		}
	}

	public String getApiBaseUrl() {
		// Adds the separator for paths, so base B and path "users/me" become "B/users/me" in
		// performInternalSyncBackendRequest.
		return apiBaseUrl + "/";
	}
	public String getApiBaseUrlWoSlash() {
		return apiBaseUrl;
	}
	/**
	 * Updates the in-memory URL used by later requests and persists it with apply(), which writes
	 * asynchronously; requireNonNull throws NullPointerException when PreferenceStore has no
	 * preferences.
	 */
	public void setApiBaseUrl(String newUrl) {
		this.apiBaseUrl = newUrl;

		SharedPreferences mSettings = PreferenceStore.getPreferences();
		Objects.requireNonNull(mSettings);
		mSettings.edit().putString(API_BASE_URL_KEY, newUrl).apply();
	}

	/**
	 * Takes only the first reachability status, so the chain emits a single result. The path is
	 * handed to doSyncronousRequest as-is, with no base URL prefix, and the headers are supplied
	 * by the caller.
	 */
	public Observable<ActionContext> performRequest(final String method, final String path, final Map<String, String> headers, final Object body) {
		return ServiceLocator.getInstance().get(ReachabilityService.class).observeStatus().take(1L).flatMap(ev -> subscribeRequest(NetworkingService.this, method, path, headers, body, ev));
	}

	/**
	 * Forwards to runRequest with the reachability status that was taken.
	 */
	private ObservableSource<ActionContext> subscribeRequest(NetworkingService networkingService, String method, String path, Map<String, String> headers, Object body, ReachabilityService.ReachabilityStatus ev) {
		return runRequest(method, path, headers, body, ev);
	}

	/**
	 * No reachability check is chained here because performSyncBackendRequest checks connectivity
	 * itself. The request runs on whatever thread subscribes, so subscribers must be off the main
	 * looper or the result is an on_main_thread error.
	 */
	public Observable<ActionContext> performBackendRequest(final String method, final String path, final String oauth_user, final ActionContext context) {
		return Observable.just(context).flatMap(ev -> subscribeBackendRequest(NetworkingService.this, method, path, oauth_user, ev));
	}

	private ObservableSource<ActionContext> subscribeBackendRequest(NetworkingService networkingService, String method, String path, String oauth_user, ActionContext ev) {
		return runBackendRequest(method, path, oauth_user, ev);
	}

	/**
	 * Defers work the same way as performBackendRequest, but the request goes through
	 * executeRequestWithRetryLogic in XML mode.
	 */
	public Observable<ActionContext> performBackendRequestWith401ErrorHandling(final String method, final String path, final String oauth_user, final ActionContext context) {
		return Observable.just(context).flatMap(ev -> subscribeBackendRequestWith401(this, method, path, oauth_user, ev));
	}

	private ObservableSource<ActionContext> subscribeBackendRequestWith401(NetworkingService networkingService, String method, String path, String oauth_user, ActionContext ev) {
		return runBackendRequestWith401(method, path, oauth_user, ev);
	}

	/**
	 * Unlike performSyncBackendJSONRequest, runJsonRequest parses every response as JSON without
	 * checking Content-Type, and it only builds basic credentials.
	 */
	public Observable<ActionContext> performBackendJSONRequest(final String method, final String path, final String oauth_user, ActionContext context) {
		return ServiceLocator.getInstance().get(ReachabilityService.class).observeStatus().take(1L).flatMap(ev -> runJsonRequest(context, oauth_user, method, path, ev));
	}

	/**
	 * Offline yields an error with an empty "json"; online runs executeRequestWithRetryLogic in
	 * JSON mode.
	 */
	public Observable<ActionContext> performBackendJSONRequestWith401ErrorHandling(final String method, final String path, final String oauth_user, final ActionContext context) {
		return ServiceLocator.getInstance().get(ReachabilityService.class).observeStatus().take(1L).flatMap(ev -> subscribeJsonRequestWith401(this, method, path, oauth_user, context, ev));
	}

	private ObservableSource<ActionContext> subscribeJsonRequestWith401(NetworkingService networkingService, String method, String path, String oauth_user, ActionContext context, ReachabilityService.ReachabilityStatus ev) {
		return runJsonRequestWith401(method, path, oauth_user, context, ev);
	}

	/**
	 * Checks token expiry before the first attempt, unlike the plain 401 variant, which uses the
	 * stored token as it is.
	 */
	public Observable<ActionContext> performBackendJSONRequestWith401ErrorHandlingAndCheckToken(final String method, final String path, final String oauth_user, final ActionContext context) {
		return ServiceLocator.getInstance().get(ReachabilityService.class).observeStatus().take(1L).flatMap(ev -> runJsonRequestWith401CheckToken(oauth_user, context, method, path, ev));
	}

	/**
	 * Blocking XML request that reads the current reachability status directly, so it works
	 * without Rx. The request body comes from the context's "request" entry, and results are
	 * written into the same context object that is passed in and returned.
	 */
	public ActionContext performSyncBackendRequest(String method, String path, String oauth_user, ActionContext ev) {
		ReachabilityService rs = ServiceLocator.getInstance().get(ReachabilityService.class);

		if (rs.status.isConnected()) {
			ActionContext context = ev;
			Log.d("nw:", "starting request. " + Thread.currentThread());
			// Network calls on the main looper are refused with code 0 instead of being performed.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				Log.d("nw:", "is on main thread! this is an error");
				context.message = "on_main_thread";
				context.status = ActionContext.ResultStatus.ERROR;
				context.put("code", 0);
				return context;
			}
			final Object obj = context.get("request");
			Map<String, String> headers_map = new HashMap<>();
			// The sentinel user "new_access_token" selects a bearer token stored in the context.
			// Any other user name selects basic credentials from string resources, so "Admin"
			// reads auth_admin_login and auth_admin_password. A null user sends no Authorization
			// header.
			if (oauth_user != null) {
				if (oauth_user.equals("new_access_token")) {
					headers_map.put("Authorization", "Bearer " + (String) ev.get("new_access_token"));
				}
				else {
					headers_map.put("Authorization", Credentials.basic(Strings.get("auth_" + oauth_user.toLowerCase() + "_login"), Strings.get("auth_" + oauth_user.toLowerCase() + "_password")));
				}
			}
			final HttpResponse http_response = performInternalSyncBackendRequest(method, path, headers_map, obj);
			if (http_response.getHeader("Content-Type") == null) {
				http_response.getHeader("content-type");
			}
			// Transport failure: no HTTP status is available, so code 0 marks it.
			if (http_response.error != null) {
				context.message = http_response.error.getMessage();
				context.status = ActionContext.ResultStatus.ERROR;
				context.put("code", 0);
			} else {
				// The raw body is kept under response_raw_data whether or not it parses as XML.
				context.put("response_raw_data", (String) http_response.toString());
				context.put("code", http_response.statusCode);
				context.message = http_response.message;
				XmlResponse xmlResponse = XmlResponse.parse(http_response.toString());
				if (null != xmlResponse) {
					// An error found in the XML body replaces "code" with the error's own code,
					// and callers then check that code for 401 instead of the HTTP status.
					XMLHelper.XmlException xmlException = XMLHelper.responseError(xmlResponse);
					if (null != xmlException) {
						context.put("code", xmlException.code);
						context.message = xmlException.getMessage();
						context.status = ActionContext.ResultStatus.ERROR;
					} else {
						context.status = ActionContext.ResultStatus.SUCCESS;
						context.put("xml", xmlResponse);
					}
				}
				else {
					context.put("code", (http_response.statusCode));
					context.message = Strings.get("response_error");
					context.status = ActionContext.ResultStatus.ERROR;
				}
				// The HTTP status decides the final status. Any 2xx forces SUCCESS even after an
				// XML error or parse failure, any status of 400 or above forces ERROR, and other
				// codes keep the XML-derived status. A 200 with an unparseable body therefore ends
				// as SUCCESS with the response_error message.
				if (http_response.statusCode >= 200 && http_response.statusCode <= 299) {
					context.status = ActionContext.ResultStatus.SUCCESS;
				}
				else if (http_response.statusCode >= 400) {
					context.status = ActionContext.ResultStatus.ERROR;
					if (xmlResponse != null) {
						// A root element named message supplies the text for the user; otherwise a
						// 410 gets the body_410_error key.
						if (xmlResponse.name.equals("message")) {
							context.message = xmlResponse.text;
						} else if (http_response.statusCode == 410) {
							context.message = "body_410_error";
						}
					} else if (http_response.statusCode == 410) {
						context.message = "body_410_error";
					}
				}
			}
		}
		else {
			// Offline: the request is not attempted and code 0 is stored.
			ev.message = Strings.get("error_no_internet_connection");
			ev.status = ActionContext.ResultStatus.ERROR;
			ev.put("code", 0);
		}
		return ev;
	}

	/**
	 * Uses the stored access token without checking expiry; a 401 triggers one refresh and retry.
	 */
	public ActionContext performSyncBackendRequestWith401ErrorHandling(String method, String path, String oauth_user, ActionContext ev) {
		return executeRequestWithRetryLogic(method, path, oauth_user, ev, false);
	}

	/**
	 * Makes sure an access token is in the context before the request and refreshes it when the
	 * stored one has expired, whatever oauth_user is.
	 */
	public ActionContext performSyncBackendRequestWith401ErrorHandlingAndCheckToken(String method, String path, String oauth_user, ActionContext ev) {
		boolean access_token_valid = false;
		String access_token = (String) ev.get("new_access_token");
		if (access_token == null || access_token.isEmpty()) {
			AuthToken authToken = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken();
			if (authToken != null) {
				if (authToken.isExpired()) {
					access_token = ServiceLocator.getInstance().get(AuthTokenService.class).refreshTokenSync();
				} else {
					access_token = authToken.accessToken;
				}
			}
			if (access_token == null || access_token.isEmpty()) {
				access_token_valid = false;
			} else if (access_token.equals("400_invalid_grant")) {
				return new ActionContext("invalid_grant_message", ActionContext.ResultStatus.ERROR);
			} else {
				ev.put("new_access_token", access_token);
				access_token_valid = true;
			}
		} else {
			access_token_valid = true;
		}

		// Without a usable token no request is sent and the code is taken as 401, so the
		// refresh-and-retry block below still runs once.
		ActionContext context = access_token_valid ? performSyncBackendRequest(method, path, oauth_user, ev) : new ActionContext(ev.message, ActionContext.ResultStatus.ERROR);
		int code = access_token_valid ? (int) context.get("code") : 401;
		// Retries once. The refreshed token is stored in the context and the request repeats with
		// the bearer sentinel, whatever oauth_user was on the first try.
		if(code == 401) {
			String token = ServiceLocator.getInstance().get(AuthTokenService.class).refreshTokenSync();

			if(token != null && token.equals("400_invalid_grant")) {
				ServiceLocator.getInstance().get(FirebaseService.class).logRefreshTokenError(path);
				return new ActionContext("invalid_grant_message", ActionContext.ResultStatus.ERROR);
			}

			if (token == null || token.isEmpty())
			{
				context.message = "no_token_error";
				context.status = ActionContext.ResultStatus.ERROR;
				return context;
			}
			ev.put("new_access_token", token);
			context = performSyncBackendRequest(method, path, "new_access_token", ev);
			code = (int) context.get("code");
		}
		// Reports 410 and 503 from the final attempt; the invalid_grant and no_token returns above
		// skip this step.
		postAppMessageEvent(code, context.message);
		return context;
	}

	/**
	 * Blocking request whose body type is chosen by the response Content-Type. Unlike
	 * performSyncBackendRequest, it does no reachability check.
	 */
	public ActionContext performSyncBackendJSONRequest(String method, String path, String oauth_user, ActionContext ev) {
		ActionContext context = ev;
		Log.d("nw:", "starting request. " + Thread.currentThread());
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Log.d("nw:", "is on main thread! this is an error");
			context.message = "on_main_thread";

			context.status = ActionContext.ResultStatus.ERROR;
			context.put("code", 0);
			return context;
		}

		final Object obj = context.get("request");
		Map<String, String> headers_map = new HashMap<>();
		if (oauth_user != null) {
			if (oauth_user.equals("new_access_token")) {
				headers_map.put("Authorization", "Bearer " + (String) ev.get("new_access_token"));
			}
			else {
				headers_map.put("Authorization", Credentials.basic(Strings.get("auth_" + oauth_user.toLowerCase() + "_login"), Strings.get("auth_" + oauth_user.toLowerCase() + "_password")));
			}
		}
		HttpResponse http_response = performInternalSyncBackendRequest(method, path, headers_map, obj);
		String contentType = http_response.getHeader("Content-Type");
		if (contentType == null) {
			contentType = http_response.getHeader("content-type");
		}
		// Only the media type before any parameters is compared, so "application/json;
		// charset=utf-8" becomes "application/json". A missing header leaves the empty string,
		// which leads to the XML branch.
		String mimeType = "";
		if (contentType != null) {
			if (contentType.split(";").length > 0)
				mimeType = contentType.split(";")[0].trim();
		}
		// An empty JsonBody is stored so callers can read "json" without a null check after a
		// transport failure.
		if (http_response.error != null) {
			context.message = http_response.error.getMessage();
			context.status = ActionContext.ResultStatus.ERROR;
			context.put("code", 0);
			JsonBody jo = new JsonBody();
			context.put("json", jo);
		} else {
			context.put("code", (http_response.statusCode));
			context.message = http_response.message;
			// The whole HttpResponse is kept for callers that need headers or the raw body.
			context.put("response", http_response);
			if(mimeType.equals("application/json")) {
				JsonBody jo = JsonBody.parse(http_response.toString());
				context.put("json", jo);
				// A JsonBody of type NULL is treated as an error, while code keeps the HTTP
				// status.
				if (jo.type == JsonBody.Type.NULL) {
					context.status = ActionContext.ResultStatus.ERROR;
				}
				else {
					context.status = ActionContext.ResultStatus.SUCCESS;
				}
			}
			else {
				// non-JSON responses are read as XML
				try {
					XmlResponse xmlResponse = XmlResponse.parse(http_response.toString());
					if (null != xmlResponse) {
						XMLHelper.XmlException xmlException = XMLHelper.responseError(xmlResponse);
						if (null != xmlException) {
							context.put("code", xmlException.code);
							context.message = xmlException.getMessage();
							context.status = ActionContext.ResultStatus.ERROR;
						} else {
							context.status = ActionContext.ResultStatus.SUCCESS;
							context.put("xml", xmlResponse);
						}
					}
					else {
						context.put("code", (http_response.statusCode));
						context.message = Strings.get("response_error");
						context.status = ActionContext.ResultStatus.ERROR;
					}
					// As in performSyncBackendRequest, the HTTP status range overrides the
					// XML-derived status, but no message is substituted for 4xx here.
					if (http_response.statusCode >= 200 && http_response.statusCode <= 299) {
						context.status = ActionContext.ResultStatus.SUCCESS;
					}
					else if (http_response.statusCode >= 400) {
						context.status = ActionContext.ResultStatus.ERROR;
					}
				}
				catch (Exception e) {
					// Any exception from XML parsing becomes an error carrying the HTTP status and
					// the exception message.
					context.put("code", (http_response.statusCode));
					context.message = e.getMessage();
					context.status = ActionContext.ResultStatus.ERROR;
				}
			}
		}

		return context;
	}

	/**
	 * JSON request run after the first reachability status; it changes the given context and emits
	 * it.
	 */
	private ObservableSource<ActionContext> runJsonRequest(ActionContext ev, String oauth_user, String method, String path, ReachabilityService.ReachabilityStatus status) {
		if (status.isConnected()) {
			Log.d("nw:", "starting request. " + Thread.currentThread());
			if (Looper.myLooper() == Looper.getMainLooper()) {
				Log.d("nw:", "is on main thread! this is an error");
				ev.message = "on_main_thread";
				ev.status = ActionContext.ResultStatus.ERROR;
				ev.put("code", 0);
				return Observable.just(ev);
			}
			final Object obj = ev.get("request");
			Map<String, String> headers_map = new HashMap<>();
			if (oauth_user != null) {
				// Only basic credentials are built here; there is no bearer-token branch.
				headers_map.put("Authorization", Credentials.basic(Strings.get("auth_" + oauth_user.toLowerCase() + "_login"), Strings.get("auth_" + oauth_user.toLowerCase() + "_password")));
			}
			final HttpResponse http_response = performInternalSyncBackendRequest(method, path, headers_map, obj);
			if (http_response.error != null) {
				ev.message = http_response.error.getMessage();
				ev.status = ActionContext.ResultStatus.ERROR;
				ev.put("code", 0);
				JsonBody jo = new JsonBody();
				ev.put("json", jo);
			} else {
				ev.put("code", (http_response.statusCode));
				ev.message = http_response.message;
				ev.put("response", http_response);
				// The body is parsed as JSON regardless of Content-Type.
				JsonBody jo = JsonBody.parse(http_response.toString());
				ev.put("json", jo);
				if (jo.type == JsonBody.Type.NULL) {
					ev.status = ActionContext.ResultStatus.ERROR;
				}
				else {
					ev.status = ActionContext.ResultStatus.SUCCESS;
				}
			}
		}
		else {
			ev.message = Strings.get("error_no_internet_connection");
			ev.status = ActionContext.ResultStatus.ERROR;
			ev.put("code", 0);
			JsonBody jo = new JsonBody();
			ev.put("json", jo);
		}
		return Observable.just(ev);
	}

	/**
	 * Online requests go through the shared retry logic in JSON mode; offline ones get code 0 and
	 * an empty "json".
	 */
	private ObservableSource<ActionContext> runJsonRequestWith401(String method, String path, String oauth_user, ActionContext ev, ReachabilityService.ReachabilityStatus status) {
		if (status.isConnected()) {
			return Observable.just(executeRequestWithRetryLogic(method, path, oauth_user, ev, true));
		}
		else {
			ev.message = Strings.get("error_no_internet_connection");
			ev.status = ActionContext.ResultStatus.ERROR;
			ev.put("code", 0);
			JsonBody jo = new JsonBody();
			ev.put("json", jo);
		}
		return Observable.just(ev);
	}

	/**
	 * Builds a fresh context instead of using one from the caller; its status starts as WAIT and
	 * is replaced in every branch below.
	 */
	private ObservableSource<ActionContext> runRequest(String method, String path, Map<String, String> headers, Object body, ReachabilityService.ReachabilityStatus status) {

		ActionContext ev = new ActionContext("", ActionContext.ResultStatus.WAIT);
		if (status.isConnected()) {
			HttpResponse http_response = doSyncronousRequest(method, path, headers, body, null);
			// Stored before the error check, so a transport failure carries whatever statusCode
			// the HttpResponse holds.
			ev.put("code", http_response.statusCode);
			if (http_response.error != null) {
				ev.message = http_response.error.getMessage();
				ev.status = ActionContext.ResultStatus.ERROR;
			} else {
				ev.status = ActionContext.ResultStatus.SUCCESS;
				ev.message = http_response.message;
				ev.put("response", http_response);
			}
		} else {
			// Offline is reported with code 404 here, unlike the 0 used by the backend methods.
			ev.put("code", 404);
			ev.status = ActionContext.ResultStatus.ERROR;
			ev.message = Strings.get("error_no_internet_connection");
		}
		return Observable.just(ev);
	}

	/**
	 * JSON counterpart of performSyncBackendRequestWith401ErrorHandlingAndCheckToken, run after
	 * the first reachability status. The token pre-check only happens when oauth_user is the
	 * bearer sentinel.
	 */
	private ObservableSource<ActionContext> runJsonRequestWith401CheckToken(String oauth_user, ActionContext ev, String method, String path, ReachabilityService.ReachabilityStatus status) {
		ActionContext context = ev;
		if (status.isConnected()) {
			boolean access_token_valid = false;
			String access_token = null;
			if(oauth_user != null && oauth_user.equals("new_access_token")) {
				access_token = (String) ev.get("new_access_token");
				if (access_token == null || access_token.isEmpty()) {
					AuthToken authToken = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken();
					if (authToken != null) {
						if (authToken.isExpired()) {
							access_token = ServiceLocator.getInstance().get(AuthTokenService.class).refreshTokenSync();
						} else {
							access_token = authToken.accessToken;
						}
					}
					if (access_token == null || access_token.isEmpty()) {
						access_token_valid = false;
						// Marks the incoming context as failed; it becomes the result if the
						// refresh below also yields no token.
						context.status = ActionContext.ResultStatus.ERROR;
					} else if (access_token.equals("400_invalid_grant")) {
						return Observable.just(new ActionContext("invalid_grant_message", ActionContext.ResultStatus.ERROR));
					} else {
						ev.put("new_access_token", access_token);
						access_token_valid = true;
					}
				} else {
					access_token_valid = true;
				}
			}
			else {
				access_token_valid = true;
			}

			// When the token is invalid no request is sent and code is taken as 401, which forces
			// one refresh attempt.
			context = access_token_valid ? performSyncBackendJSONRequest(method, path, oauth_user, ev) : context;
			int code = access_token_valid ? (int) context.get("code") : 401;
			if(code == 401) {
				String token = ServiceLocator.getInstance().get(AuthTokenService.class).refreshTokenSync();

				if(token != null && token.equals("400_invalid_grant")) {
					ServiceLocator.getInstance().get(FirebaseService.class).logRefreshTokenError(path);
					return Observable.just(new ActionContext("invalid_grant_message", ActionContext.ResultStatus.ERROR));
				}

				if (token == null || token.isEmpty())
				{
					context.message = "no_token_error";
					context.status = ActionContext.ResultStatus.ERROR;
					return Observable.just(context);
				}
				ev.put("new_access_token", token);
				context = performSyncBackendJSONRequest(method, path, "new_access_token", ev);
				code = (int) context.get("code");
			}
			// Only the online path posts app messages.
			postAppMessageEvent(code, context.message);
		}
		else {
			ev.message = Strings.get("error_no_internet_connection");
			ev.status = ActionContext.ResultStatus.ERROR;
			ev.put("code", 0);
			JsonBody jo = new JsonBody();
			ev.put("json", jo);
		}
		return Observable.just(context);
	}

	/**
	 * Wraps the blocking call so it runs when the Observable from performBackendRequest is
	 * subscribed.
	 */
	private ObservableSource<ActionContext> runBackendRequest(String method, String path, String oauth_user, ActionContext ev) {
		return Observable.just(performSyncBackendRequest(method, path, oauth_user, ev));
	}

	private ObservableSource<ActionContext> runBackendRequestWith401(String method, String path, String oauth_user, ActionContext ev) {
		return Observable.just(performSyncBackendRequestWith401ErrorHandling(method, path, oauth_user, ev));
	}

	/**
	 * Tags this thread's socket traffic for TrafficStats, then joins the base URL with the path.
	 */
	private HttpResponse performInternalSyncBackendRequest(String method, String path, Map<String, String> headers, Object o) {
		TrafficStats.setThreadStatsTag(100501);
		String url = getApiBaseUrl();
		url += path;
		return doSyncronousRequest(method, url, headers, o, null);
	}

	/**
	 * Shared 401 handling for the XML and JSON blocking requests. With the bearer sentinel and no
	 * token in the context, the stored AuthToken is used without an expiry check.
	 */
	private ActionContext executeRequestWithRetryLogic(String method, String path, String oauth_user, ActionContext ev, boolean isJson) {
		// stays null unless the request is skipped for lack of an access token
		ActionContext context = null;

		if (oauth_user != null && oauth_user.equals("new_access_token")) {
			String accessToken = (String) ev.get("new_access_token");
			if (accessToken == null || accessToken.isEmpty()) {
				AuthToken authToken = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken();
				// With no token object at all, posts a 401_error account event and returns the
				// caller's context without making a request.
				if (authToken == null) {
					AppMessageEvent msgEvent = new AppMessageEvent("401_error");
					msgEvent.type = "account";
					msgEvent.description = "no_authToken_found_on_api_calling";
					ServiceLocator.getInstance().get(AppMessageService.class).post(msgEvent);
					ev.message = "invalid_grant_message";
					ev.status = ActionContext.ResultStatus.ERROR;
					if (ev.get("code") == null) {
						ev.put("code", 0);
					}
					return ev;
				}
				accessToken = authToken.accessToken;
				// An empty stored token posts the same kind of event and skips the request.
				if (accessToken == null || accessToken.isEmpty()) {
					AppMessageEvent msgEvent = new AppMessageEvent("401_error");
					msgEvent.type = "account";
					msgEvent.description = "no_accessToken_found_on_api_calling";
					ServiceLocator.getInstance().get(AppMessageService.class).post(msgEvent);
					ev.message = "invalid_grant_message";
					ev.status = ActionContext.ResultStatus.ERROR;
					// no request is made; the response code already stored in ev, or 0 if none, is
					// checked below
					if (ev.get("code") == null) {
						ev.put("code", 0);
					}
					context = ev;
				} else if (accessToken.equals("400_invalid_grant")) {
					AppMessageEvent msgEvent = new AppMessageEvent("401_error");
					msgEvent.type = "account";
					msgEvent.description = "400_invalid_grant";
					ServiceLocator.getInstance().get(AppMessageService.class).post(msgEvent);
					return new ActionContext("invalid_grant_message", ActionContext.ResultStatus.ERROR);
				} else {
					ev.put("new_access_token", accessToken);
				}
			}
		}

		// Chooses the parser: JSON mode picks by Content-Type, while XML mode always expects XML.
		if (context == null) {
			if (isJson) {
				context = performSyncBackendJSONRequest(method, path, oauth_user, ev);
			} else {
				context = performSyncBackendRequest(method, path, oauth_user, ev);
			}
		}

		// Every path above stores "code", so the cast finds an Integer. It may be an XML error
		// code instead of the HTTP status, because performSyncBackendRequest replaces it; in
		// either case 401 starts the refresh.
		int code = (int) context.get("code");
		if (code == 401) {
			Log.d("nw:", "Request received 401. Attempting token refresh and retry.");
			// Passes the token that was just rejected to refreshTokenSync.
			String newAccessToken = ServiceLocator.getInstance().get(AuthTokenService.class).refreshTokenSync((String) ev.get("new_access_token"));

			if (newAccessToken != null && newAccessToken.equals("400_invalid_grant")) {
				ServiceLocator.getInstance().get(FirebaseService.class).logRefreshTokenError(path);
				return new ActionContext("invalid_grant_message", ActionContext.ResultStatus.ERROR);
			}

			if (newAccessToken == null || newAccessToken.isEmpty()) {
				context.message = "no_token_error";
				context.status = ActionContext.ResultStatus.ERROR;
				return context;
			}

			ev.put("new_access_token", newAccessToken);

			// Retries exactly once, now with the refreshed bearer token; a second 401 is returned
			// as it is.
			if (isJson) {
				context = performSyncBackendJSONRequest(method, path, "new_access_token", ev);
			} else {
				context = performSyncBackendRequest(method, path, "new_access_token", ev);
			}
			code = (int) context.get("code");
		}

		// Only the final code is reported.
		postAppMessageEvent(code, context.message);
		return context;
	}

	/**
	 * Maps 410 and 503 to account-type app messages, and the 503 event carries the response
	 * message. Other codes post nothing.
	 */
	private void postAppMessageEvent(int code, String description) {
		if (code == 410) {
			AppMessageEvent msgEvent = new AppMessageEvent("410_error");
			msgEvent.type = "account";
			ServiceLocator.getInstance().get(AppMessageService.class).post(msgEvent);
		} else if (code == 503) {
			AppMessageEvent msgEvent = new AppMessageEvent("503_error");
			msgEvent.type = "account";
			msgEvent.description = description;
			ServiceLocator.getInstance().get(AppMessageService.class).post(msgEvent);
		}
	}

}
