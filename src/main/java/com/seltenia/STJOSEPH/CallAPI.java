/*
 * Sends HTTP requests and returns the whole reply body as text. Call and Post both go through
 * Send, which percent-encodes any non-ASCII run in the address, writes an optional UTF-8 body,
 * fails on any status but 200 and reads the reply fully before decoding it as UTF-8. Each request
 * opens and closes its own connection, and instances hold no state.
 */
package com.seltenia.STJOSEPH;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallAPI {

    public StringBuilder Call(String url) throws Exception {
        // A null body makes Send skip the output stream, so a GET carries no Content-Type and no
        // body.
        return Send(url, "GET", null);
    }

    public StringBuilder Post(String url, String body) throws Exception {
        // The body must not be null, because getBytes is called on it before any connection is
        // opened.
        return Send(url, "POST", body.getBytes("UTF-8"));
    }

    private StringBuilder Send(String url, String method, byte[] body) throws Exception {
        // Characters outside ASCII (the live-class join's unencoded U+0152) travel percent-encoded
        // as UTF-8, as Android's own client sends them.
        Matcher m = Pattern.compile("[^\\x00-\\x7F]+").matcher(url);
        StringBuffer ascii = new StringBuffer();
        while (m.find()) {
            // Only non-ASCII runs are replaced, so spaces and reserved ASCII characters stay as
            // given instead of becoming '+' or %XX. The encoded text holds only letters, digits
            // and '%', and appendReplacement reads none of these as a group reference.
            m.appendReplacement(ascii, URLEncoder.encode(m.group(), "UTF-8"));
        }
        m.appendTail(ascii);
        HttpURLConnection connection = (HttpURLConnection) new URL(ascii.toString()).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                // A fixed length sends a Content-Length header and streams the bytes without the
                // connection buffering them first.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int responseCode = connection.getResponseCode();
            // Any status other than 200 throws, including other 2xx codes. The message names the
            // address as it was passed in, before encoding.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + responseCode + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, bytesRead);
            }
            in.close();
            // Decoding once, after all reads are done, keeps a multi-byte character that is split
            // across two 4096-byte reads intact.
            return new StringBuilder(bytes.toString("UTF-8"));
        } finally {
            // This runs on success and on every exception, so no connection outlives the call.
            connection.disconnect();
        }
    }
}
