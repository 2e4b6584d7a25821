/*
 * Sends one blocking HTTP request per call and returns the whole response body as a string.
 * Passing a parameter map makes it a form POST. Every failure collapses into the same "error"
 * result, so callers cannot tell it apart from a body that really is "error".
 */
package app.list.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HttpURLConnection requests: a form POST when parameters are given, otherwise a GET.
 * Any failure or non-2xx status yields the text "error".
 */
public class HttpClient {
    /**
     * Applies to both connecting and reading, in milliseconds, so one stalled call can wait about
     * 30 seconds in total.
     */
    private static final int TIMEOUT = 15000;

    public String request(String url, Map<String, String> parameters, String userAgent, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Set after the custom headers, so it replaces any User-Agent entry in the headers
            // map.
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }

            // An empty but non-null map still makes a POST, with a zero-length body.
            if (parameters != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // Builds key=value pairs joined by '&', for example
                    // Type=opened&NotificationID= for a null id, since null values are sent empty.
                    // The pair order follows the map's iteration order.
                    body.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=');
                    body.append(URLEncoder.encode(parameter.getValue() == null ? "" : parameter.getValue(), "UTF-8"));
                }
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Uses the byte count, which must match exactly what is written below.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int status = connection.getResponseCode();
            // Any status outside 200 to 299, including a redirect the connection did not follow,
            // returns "error" without reading the body.
            if (status < 200 || status > 299) {
                return "error";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    result.write(buffer, 0, count);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return new String(result.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "error";
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns, so each call releases its
                // connection.
                connection.disconnect();
            }
        }
    }
}
