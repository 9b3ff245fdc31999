package cn.melsavel.net;

/**
 * Indicates that the request timed out.
 */
public class TimeoutError extends VolleyError {
}
