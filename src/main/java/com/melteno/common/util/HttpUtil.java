/*
 * Opens one HttpURLConnection per call, sends an optional UTF-8 JSON body and returns the whole
 * response body as a UTF-8 string. get and postJson both go through request, which always
 * disconnects in its finally block.
 */
package com.melteno.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP calls; callers run them off the main thread. A status other than 2xx throws.
 */
public class HttpUtil {
    public static String get(String url) throws IOException {
        return request("GET", url, null, null);
    }

    public static String postJson(String url, String json, Map<String, String> headers) throws IOException {
        return request("POST", url, json, headers);
    }

    private static String request(String method, String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // Ten seconds for connecting and ten for each read, so a stalled server ends in an
            // IOException rather than a hang.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                // Set after the caller's headers, so whenever there is a body it replaces any
                // Content-Type given in headers.
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the status sends the request and waits for the answer; on a non-2xx status
            // the error body is never read.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                // Decoded only after the last chunk, so a multi-byte character split across two
                // 4096-byte reads still decodes correctly.
                return buffer.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            conn.disconnect();
        }
    }
}
