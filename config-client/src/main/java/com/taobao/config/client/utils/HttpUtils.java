/*
 * Fetches a URL over HTTP into an HttpResult of status and UTF-8 text. It then splits that text
 * into trimmed, non-blank lines, so httpResultLines consumes what invokeURL returns.
 */
package com.taobao.config.client.utils;

import com.taobao.config.client.http.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpUtils {
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT    = 5000;

    /**
     * GETs the URL. Any status is returned with its body; only a failed exchange throws.
     */
    public static HttpResult invokeURL(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        try {
            int code = conn.getResponseCode();
            // Below 400 the body comes from the input stream, otherwise from the error stream,
            // which may be null; a null stream leaves the content empty rather than failing.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) >= 0;) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new HttpResult(code, body.toString("UTF-8"));
        } finally {
            // This runs on success and on every exception, so the connection is released on both
            // paths.
            conn.disconnect();
        }
    }

    /**
     * The non-blank lines of the body, trimmed.
     */
    public static List<String> httpResultLines(HttpResult result) {
        List<String> lines = new ArrayList<String>();
        // The split takes an optional carriage return, so CRLF and LF bodies split alike: "a\r\n
        // \r\n b " gives ["a", "b"].
        for (String line : result.content.split("\r?\n")) {
            if (StringUtils.isNotBlank(line)) {
                lines.add(line.trim());
            }
        }
        return lines;
    }
}
