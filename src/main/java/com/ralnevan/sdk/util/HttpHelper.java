/*
 * Sends one GET or POST through HttpURLConnection and turns the answer into a Response of status
 * code, status text and body. All three public calls go through send. It sets the method and
 * timeouts, writes a JSON body only when one is given, then picks the body stream by status for
 * read to collect as UTF-8 text. Each connection is opened and disconnected within one call, so
 * calls share no state.
 */
package com.ralnevan.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP and HTTPS calls. Any status, errors included, comes back as a Response; only a bad URL or a
 * failed connection throws.
 */
public final class HttpHelper {

    /**
     * Used for both the connect and the read timeout, so a call can wait up to 30 seconds to
     * connect and up to 30 seconds on a read.
     */
    private static final int TIMEOUT_MS = 30000;

    private HttpHelper() {
    }

    /**
     * Status code, status text and body of one answer.
     */
    public static class Response {
        private final int httpResponseCode;
        private final String httpResponseMessage;
        private final String responseMessage;

        Response(int httpResponseCode, String httpResponseMessage, String responseMessage) {
            this.httpResponseCode = httpResponseCode;
            this.httpResponseMessage = httpResponseMessage;
            this.responseMessage = responseMessage;
        }

        public int getHttpResponseCode() {
            return httpResponseCode;
        }

        /** The status text, e.g. "Not Found". */
        public String getHttpResponseMessage() {
            return httpResponseMessage;
        }

        /** The body, empty when the answer has none. */
        public String getResponseMessage() {
            return responseMessage;
        }

        @Override
        public String toString() {
            return httpResponseCode + " " + httpResponseMessage + ": " + responseMessage;
        }
    }

    public static Response get(String url) throws MalformedURLException, IOException {
        return send("GET", url, null);
    }

    /**
     * A POST with no body: json is null, so no Content-Type header is set and nothing is written.
     */
    public static Response post(String url) throws MalformedURLException, IOException {
        return send("POST", url, null);
    }

    public static Response postJson(String url, String json) throws MalformedURLException, IOException {
        return send("POST", url, json);
    }

    private static Response send(String method, String url, String json) throws IOException {
        // new URL throws MalformedURLException, a subclass of IOException, for text without a
        // protocol, before any connection exists.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (json != null) {
                // Output must be enabled before getOutputStream; the body is encoded as UTF-8 to
                // match the charset in the header.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(json.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // From 400 up, getInputStream throws, so the error stream is read instead; it can be
            // null when there is no body, which read turns into an empty string.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, connection.getResponseMessage(), read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8 character
        // split across two 4096-byte chunks still decodes correctly.
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
