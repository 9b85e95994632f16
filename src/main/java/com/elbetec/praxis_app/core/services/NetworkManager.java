/*
 * Static network helpers: photo downloads exposed as RxJava observables, a lazily built HTTP
 * cache, MIME type lookup and URL file-name parsing. Each download method turns a URL and a
 * numeric-style group string into a path under the app cache directory. It reports an existing
 * file at once, or streams the body to disk while emitting ActionContext events whose data map
 * carries the url, relative hash path and percentage. The token-aware variant resolves or
 * refreshes a bearer token through AuthTokenService before delegating to the header-based
 * download, which also asks for a refresh when the server answers 401.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.core.Observable;

import common.ActionContext;
import common.ServiceLocator;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.utils.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;


@Deprecated
public class NetworkManager {
    private static final String TAG = "network.NetworkManager";
    /**
     * Shared across all callers and created on the first getCache call; stays null until then.
     */
    private static Cache cache = null;

    public static RequestBuilder createRequest() {
        return new RequestBuilder();
    }

    /**
     * Builds a 10 MiB (10 * 1024 * 1024 bytes) OkHttp cache in the private app directory
     * "service_api_cache" on first use and returns that same instance afterwards.
     */
    public static Cache getCache() {
        if (cache == null) {
            Log.d(TAG, "cache not exists - creating one");
            File cacheFile = MyApplication.getAppContext().getDir("service_api_cache", Context.MODE_PRIVATE);
            cache = new Cache(cacheFile, 10 * 1024 * 1024);
            return cache;
        }
        return cache;
    }

    /**
     * Inclusive on both ends: nextInt(max - min + 1) yields 0..(max - min), so (1000, 9999) gives
     * 1000 through 9999; min >= max is rejected.
     */
    public static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    @SuppressLint("CheckResult")
    public static Observable<ActionContext> downloadFileRx(String url, String group){
        return Observable.create(emitter -> {
            emitter.setCancellable(() -> Log.d("chat:","cancel requested"));

            //extract file name from url
            URL downloadUrl = new URL(url);
            String filename = getFileNameFromUrl(downloadUrl);

            //pad the group with a min length of 2
            String paddedGroup = group;
            // Padding guarantees the two single-character substrings below exist, so
            // substring(1,2) cannot go out of range.
            if(paddedGroup.length() < 2){
                paddedGroup = StringHelper.padLeft(paddedGroup, '0', 2);
            }

            //transform group XXX to X/X/XX
            String s_p1 = paddedGroup.substring(0,1);
            String s_p2 = paddedGroup.substring(1,2);
            String s_p3 = paddedGroup.substring(2);
            String full_hash = "photos/" + s_p1 +"/"+ s_p2 +"/"+ (!s_p3.equals("") ? (s_p3 + "/") : s_p3) + filename;

            //instantiate a map object to send to the consumer
            Map<String, Object> status = new HashMap<>();
            status.put("url", url);
            status.put("hash", full_hash);
            status.put("progress", 0);

            File cacheDir = MyApplication.getAppContext().getCacheDir();
            String filepath = cacheDir.getAbsolutePath() + "/" + full_hash;

            final File file = new File(filepath);

            // Canonical-path check keeps the target inside the cache directory even if the group
            // or decoded file name contains ".." segments or separators.
            if(!isInsideDir(cacheDir, file)){
                emitter.onError(new IOException("invalid file path"));
                return;
            }

            //the file already exists, nothing to download
            if(file.exists()){
                emitter.onNext(new ActionContext("already_exists", ActionContext.ResultStatus.SUCCESS).withData(status));
                emitter.onComplete();
                return;
            }

            File parent = file.getParentFile();
            // FileOutputStream cannot create missing directories, so the X/X/XX chain must exist
            // before the file is opened.
            if(!parent.exists()) parent.mkdirs();

            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .get()
                    .build();

            OkHttpClient client = new OkHttpClient();
            Call load = client.newCall(request);
            try{
                InputStream inputStream = null;
                // Tags this thread's socket traffic for Android traffic statistics with a random
                // value in 1000..9999.
                TrafficStats.setThreadStatsTag(getRandomNumberInRange(1000, 9999));
                Response response = load.execute();
                // Only status 200 is written to disk. Any other code throws into the outer catch
                // and reaches the subscriber as onError.
                if(response.code() == 200){
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte buf[] = new byte[4096];
                        int read = 0;
                        inputStream = response.body().byteStream();
                        long len = response.body().contentLength();

                        status.put("progress", 0);
                        emitter.onNext(new ActionContext("download_started", ActionContext.ResultStatus.WAIT).withData(status));
                        long total = 0;
                        while((read = inputStream.read(buf)) != -1) {
                            fos.write(buf, 0, read);
                            total += read;
                            // Percentage of contentLength received so far, rounded: 4096 of 10000
                            // bytes gives 40.96, reported as 41. The same status map is updated in
                            // place before each emission.
                            double r = ((double)total / (double) len) * 100;
                            status.put("progress", (int)Math.round(r));
                            emitter.onNext(new ActionContext("download_progress", ActionContext.ResultStatus.WAIT).withData(status));
                        }

                        status.put("progress", 100);
                        emitter.onNext(new ActionContext("download_finished", ActionContext.ResultStatus.SUCCESS).withData(status));
                        emitter.onComplete();
                    }catch(Exception e) {
                        // Removes the partial file so a later call does not report it as
                        // already_exists.
                        file.delete();
                        emitter.onError(e);
                    }finally{
                        // Runs after success or failure so both the response stream and the file
                        // are closed.
                        if(inputStream != null) inputStream.close();
                        fos.close();
                    }
                }else{
                    throw new RuntimeException("server error");
                }
            }catch(Exception e){
                emitter.onError(e);
            }
        });
    }

    /**
     * Same flow as downloadFileRx, with the request carrying the token as a Bearer Authorization
     * header.
     */
    public static Observable<ActionContext> downloadFileRxWiHeaders(String url, String group, String token){
        return Observable.create(emitter -> {
            emitter.setCancellable(() -> Log.d("chat:","cancel requested"));

            //extract file name from url
            URL downloadUrl = new URL(url);
            String filename = getFileNameFromUrl(downloadUrl);

            //pad the group with a min length of 2
            String paddedGroup = group;
            if(paddedGroup.length() < 2){
                paddedGroup = StringHelper.padLeft(paddedGroup, '0', 2);
            }

            //transform group XXX to X/X/XX
            String s_p1 = paddedGroup.substring(0,1);
            String s_p2 = paddedGroup.substring(1,2);
            String s_p3 = paddedGroup.substring(2);
            String full_hash = "photos/" + s_p1 +"/"+ s_p2 +"/"+ (!s_p3.equals("") ? (s_p3 + "/") : s_p3) + filename;

            //instantiate a map object to send to the consumer
            Map<String, Object> status = new HashMap<>();
            status.put("url", url);
            status.put("hash", full_hash);
            status.put("progress", 0);

            File cacheDir = MyApplication.getAppContext().getCacheDir();
            String filepath = cacheDir.getAbsolutePath() + "/" + full_hash;

            final File file = new File(filepath);

            if(!isInsideDir(cacheDir, file)){
                emitter.onError(new IOException("invalid file path"));
                return;
            }

            //the file already exists, nothing to download
            if(file.exists()){
                emitter.onNext(new ActionContext("already_exists", ActionContext.ResultStatus.SUCCESS).withData(status));
                emitter.onComplete();
                return;
            }

            File parent = file.getParentFile();
            if(!parent.exists()) parent.mkdirs();

            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .addHeader("Authorization", "Bearer " + token)
                    .get()
                    .build();

            OkHttpClient client = new OkHttpClient();
            Call load = client.newCall(request);
            try{
                InputStream inputStream = null;
                TrafficStats.setThreadStatsTag(getRandomNumberInRange(1000, 9999));
                Response response = load.execute();
                if(response.code() == 200){
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte buf[] = new byte[4096];
                        int read = 0;
                        inputStream = response.body().byteStream();
                        long len = response.body().contentLength();

                        status.put("progress", 0);
                        emitter.onNext(new ActionContext("download_started", ActionContext.ResultStatus.WAIT).withData(status));
                        long total = 0;
                        while((read = inputStream.read(buf)) != -1) {
                            fos.write(buf, 0, read);
                            total += read;
                            double r = ((double)total / (double) len) * 100;
                            status.put("progress", (int)Math.round(r));
                            emitter.onNext(new ActionContext("download_progress", ActionContext.ResultStatus.WAIT).withData(status));
                        }

                        status.put("progress", 100);
                        emitter.onNext(new ActionContext("download_finished", ActionContext.ResultStatus.SUCCESS).withData(status));
                        emitter.onComplete();
                    }catch(Exception e) {
                        file.delete();
                        emitter.onError(e);
                    }finally{
                        if(inputStream != null) inputStream.close();
                        fos.close();
                    }
                }else if(response.code() == 401){
                    //refresh token
                    AuthTokenService service = ServiceLocator.getInstance().get(AuthTokenService.class);
                    service.refreshTokenSync();
                    throw new RuntimeException("error_try_again");
                }else{
                    throw new RuntimeException("server error");
                }
            }catch(Exception e){
                emitter.onError(e);
            }
        });
    }

    /**
     * Token lookup and any refresh happen when this method is called, not on subscription, because
     * they run outside Observable.create.
     */
    public static Observable<ActionContext> downloadFileRxWiHeadersWith401ErrorHandling(String url, String group){
        String token = "";
        AuthTokenService authTokenService = ServiceLocator.getInstance().get(AuthTokenService.class);
        AuthToken authToken = authTokenService.getAuthToken();
        if(authToken != null){
            // An expired token is refreshed before the request so the download does not fail with
            // a first 401; a null AuthToken leaves the token empty.
            if(authToken.isExpired()){//token already expired, try refresh first, before requesting file url
                token = authTokenService.refreshTokenSync();
            }else{
                token = authToken.accessToken;
            }
        }

        // A missing token is reported as one ERROR-status item followed by completion, not as
        // onError, so subscribers must check the status.
        if((token == null) || (token.isEmpty())){
            ActionContext ca = new ActionContext("no_token_error");
            ca.status = ActionContext.ResultStatus.ERROR;
            return Observable.just(ca);
        }

        return downloadFileRxWiHeaders(url, group, token);
    }


    /**
     * Content URIs are resolved through the ContentResolver, and other URIs by the extension in
     * their string form, lowercased. The URI needs a non-null scheme for the equals call.
     */
    public static String getMimeType(Uri uri) {
        String mimeType = "";
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = MyApplication.getAppContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Adding a trailing separator to the base keeps a sibling such as "/cache2/x" from passing as
     * inside "/cache".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public static String getFileNameFromUrl(URL url){
        String filename = url.getFile();
        // Keeps the last path segment and drops any query or fragment: "/a/b/my%20pic.jpg?x=1"
        // becomes "my%20pic.jpg", then decodes to "my pic.jpg".
        filename = filename.substring(filename.lastIndexOf('/') + 1).split("\\?")[0].split("#")[0];
        try {
            filename = URLDecoder.decode(filename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return filename;
    }

    /**
     * Result contract with two outcomes: the response body as a string, or the exception that
     * ended the request.
     */
    public interface Callback {
        void onResponse(String response);

        void onFailure(Exception e);
    }
}
