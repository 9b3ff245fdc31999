package cn.melsavel.net;

/**
 * Retry policy for a request.
 */
public interface RetryPolicy {
    /**
     * 返回当前超时(用于记录)。
     * Returns the current timeout.
     */
    public int getCurrentTimeout();

    /**
     * 返回当前重试计数(用于记录)。
     * Returns the current retry count.
     */
    public int getCurrentRetryCount();

    /**
     * Prepares for the next retry; throws a VolleyError if the attempt should end.
     *
     * @param error The error code of the last attempt.
     */
    public void retry(VolleyError error) throws VolleyError;
}
