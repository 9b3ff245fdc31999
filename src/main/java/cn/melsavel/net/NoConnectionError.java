package cn.melsavel.net;

/**
 * Indicates that there was a network error when performing a Volley request.
 */
public class NoConnectionError extends NetworkError {
    /**
     * Subclass of NetworkError, so handlers for NetworkError also catch it.
     */
    public NoConnectionError() {
        super();
    }

    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}
