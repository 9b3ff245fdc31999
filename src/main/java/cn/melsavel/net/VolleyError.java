package cn.melsavel.net;

/**
 * Exception style class encapsulating Volley errors.
 */
public class VolleyError extends Exception {
    /**
     * The server's answer, or null when none was received.
     */
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
