package com.dalrovex.alarmclock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Blocking HTTP calls to the radio service. Call them off the main thread. Bodies are read and
 * sent as UTF-8, and any failure, including a response code outside 2xx, throws.
 */
public class UrlConnectionTask {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Returns the body of a GET to the full url.
     */
    public static String get(String url) throws IOException {
        return request(url, null);
    }

    /**
     * GETs path from serviceUrl and, if that fails, from fallbackServiceUrl. The second failure is
     * thrown.
     */
    public static String getSafe(String path) throws IOException {
        return requestSafe(path, null);
    }

    /**
     * POSTs json to path on serviceUrl and, if that fails, on fallbackServiceUrl. The second
     * failure is thrown.
     */
    public static String postSafe(String path, String json) throws IOException {
        return requestSafe(path, json);
    }

    private static String requestSafe(String path, String json) throws IOException {
        try {
            return request(RadioStationsActivity.serviceUrl + path, json);
        } catch (IOException | RuntimeException e) {
            LogWrapper.e("===", "try-catch", e);
            return request(RadioStationsActivity.fallbackServiceUrl + path, json);
        }
    }

    /**
     * A null json sends a GET, otherwise json is POSTed as the body.
     */
    private static String request(String url, String json) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            if (json != null) {
                byte[] body = json.getBytes(UTF_8);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                con.setFixedLengthStreamingMode(body.length);
                OutputStream out = con.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int code = con.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " for " + url);

            InputStream in = con.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, UTF_8);
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1)
                    sb.append(buffer, 0, count);
                return sb.toString();
            } finally {
                in.close();
            }
        } finally {
            con.disconnect();
        }
    }
}
