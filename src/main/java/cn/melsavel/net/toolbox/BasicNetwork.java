/*
 * Performs one request over HttpURLConnection, looping until it returns a response or throws. Each
 * pass opens a connection with the policy's current time-out, sends the headers and any POST body,
 * reads the status, headers and body, and disconnects. A socket time-out asks the request's retry
 * policy to retry: that either lets the loop try again with a longer time-out or throws
 * TimeoutError. Other failures map to separate VolleyError subclasses, and a status outside 2xx
 * becomes ServerError carrying the response.
 */
package cn.melsavel.net.toolbox;

import cn.melsavel.net.AuthFailureError;
import cn.melsavel.net.Network;
import cn.melsavel.net.NetworkError;
import cn.melsavel.net.NetworkResponse;
import cn.melsavel.net.NoConnectionError;
import cn.melsavel.net.Request;
import cn.melsavel.net.ServerError;
import cn.melsavel.net.TimeoutError;
import cn.melsavel.net.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A network performing requests over HttpURLConnection, retrying time-outs as the request's
 * retry policy allows.
 */
public class BasicNetwork implements Network {

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        while (true) {
            HttpURLConnection connection = null;
            // It stays -1 until a status is read, which lets the IOException handler tell a
            // failure to connect from a failure after the server answered.
            int statusCode = -1;
            try {
                connection = openConnection(request);
                statusCode = connection.getResponseCode();
                if (statusCode == -1) {
                    throw new IOException("Could not retrieve response code from HttpUrlConnection.");
                }
                // Keys compare without case, and only the first value of a repeated header is
                // kept. HttpURLConnection lists the status line under a null key, which is
                // skipped.
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        headers.put(header.getKey(), header.getValue().get(0));
                    }
                }
                // For 4xx and 5xx codes the body comes from the error stream, which may be null;
                // readBytes then gives an empty array.
                InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                NetworkResponse networkResponse = new NetworkResponse(statusCode, readBytes(in), headers);
                if (statusCode < 200 || statusCode > 299) {
                    // For example, a 404 keeps its status, headers and body inside the error for
                    // the caller to read.
                    throw new ServerError(networkResponse);
                }
                return networkResponse;
            } catch (SocketTimeoutException e) {
                // 超时：按重试策略重试，次数用完时抛出 TimeoutError
                request.getRetryPolicy().retry(new TimeoutError());
            } catch (MalformedURLException e) {
                // MalformedURLException is an IOException, so it must be caught before the
                // IOException clause; a bad URL then fails as a plain VolleyError rather than
                // NoConnectionError.
                throw new VolleyError(e);
            } catch (IOException e) {
                if (statusCode == -1) {
                    throw new NoConnectionError(e);
                }
                throw new NetworkError(e);
            } finally {
                if (connection != null) {
                    // This runs on every pass, including before a retry, so each attempt uses a
                    // fresh connection.
                    connection.disconnect();
                }
            }
        }
    }

    private HttpURLConnection openConnection(Request<?> request) throws IOException, AuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // The time-out is read again on each attempt, so a retry uses the value the policy grew.
        // One value bounds both connecting and each read.
        int timeoutMs = request.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (request.getMethod() == Request.Method.POST) {
            connection.setRequestMethod("POST");
            // getBody is null when there are no parameters; then no output stream is opened and no
            // Content-Type is set.
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
        } else {
            connection.setRequestMethod("GET");
        }
        return connection;
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
