/*
 * Gathers named request values in insertion order and renders them as a URL-encoded query string
 * or as a multipart form. Setting the same key twice keeps its first position but the newest
 * value. Attachment values become file parts in the multipart form only.
 */
package com.elbetec.praxis_app.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Collects request parameters and writes them as a query string or as a multipart form, where an
 * Attachment becomes a file part.
 */
public class HttpQueryBuilder {

    /** A file to upload, sent under the given file name. */
    public static class Attachment {
        /**
         * Path of a local file; name is the file name sent in the part header.
         */
        public final String path;
        public final String name;

        public Attachment(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    /**
     * Keeps keys in the order first added, which fixes the order of pairs and parts.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    public HttpQueryBuilder setParams(Map<String, Object> values) {
        // Existing keys are overwritten by the map's values.
        params.putAll(values);
        return this;
    }

    public HttpQueryBuilder param(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    public void remove(String key) {
        params.remove(key);
    }

    /** The parameters as an encoded query string, without the leading "?". */
    public String build() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // The separator goes only between pairs, so no parameters give an empty string.
                if (query.length() > 0) {
                    query.append('&');
                }
                // Form encoding turns spaces into "+" and null values into "null"; param("q","a
                // b") then param("n",1) gives q=a+b&n=1.
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this cannot happen in practice.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    public RequestBody buildMultipartBody() {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof Attachment) {
                Attachment attachment = (Attachment) entry.getValue();
                // OkHttp reads the file only when the body is written, not here.
                body.addFormDataPart(entry.getKey(), attachment.name,
                        RequestBody.create(new File(attachment.path), MediaType.get("application/octet-stream")));
            } else {
                // Other values go in as String.valueOf, so null becomes "null".
                body.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // OkHttp throws IllegalStateException here when there are no parameters, since a multipart
        // body needs at least one part.
        return body.build();
    }
}
