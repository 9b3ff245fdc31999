/*
 * Runs requests on a pool of worker threads. add registers each request in a shared set and
 * schedules dispatch, which performs the network call, parses the answer and hands the result or
 * error to the delivery. The delivery later calls finish, which removes the request from the set.
 * cancelAll marks the matching requests in that set so their listeners are not called. The set is
 * reached from several threads, so every access locks it.
 */
package cn.melsavel.net;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求队列：由几个工作线程执行请求，结果经 ResponseDelivery 回到主线程。
 */
public class RequestQueue {

    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    /** 已加入且尚未结束的请求 */
    private final Set<Request<?>> mCurrentRequests = new HashSet<Request<?>>();
    private final Network mNetwork;
    private final ResponseDelivery mDelivery;
    private final ThreadPoolExecutor mExecutor;

    public RequestQueue(Network network, int threadPoolSize, ResponseDelivery delivery) {
        mNetwork = network;
        mDelivery = delivery;
        // Core and maximum sizes are equal and the work queue is unbounded. At most threadPoolSize
        // requests run at once, and the rest wait in arrival order.
        mExecutor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "NetworkDispatcher-" + mCount.incrementAndGet());
                // Daemon threads do not keep the JVM alive.
                t.setDaemon(true);
                return t;
            }
        });
        // Idle workers end, so a queue that is no longer used holds no threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public RequestQueue(Network network, ResponseDelivery delivery) {
        this(network, DEFAULT_NETWORK_THREAD_POOL_SIZE, delivery);
    }

    /**
     * Adds a Request to the dispatch queue.
     */
    public <T> Request<T> add(final Request<T> request) {
        // The queue is set before scheduling so that finish, called from the delivery, can reach
        // this queue.
        request.setRequestQueue(this);
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dispatch(request);
            }
        });
        return request;
    }

    private void dispatch(Request<?> request) {
        // A request cancelled while it waited never reaches the network. finish is called here
        // because no delivery will call it.
        if (request.isCanceled()) {
            request.finish();
            return;
        }
        try {
            NetworkResponse networkResponse = mNetwork.performRequest(request);
            Response<?> response = request.parseNetworkResponse(networkResponse);
            mDelivery.postResponse(request, response);
        } catch (VolleyError volleyError) {
            mDelivery.postError(request, volleyError);
        } catch (Exception e) {
            // Any other exception, such as one thrown from parseNetworkResponse, is wrapped so
            // that the error listener still hears of it.
            mDelivery.postError(request, new VolleyError(e));
        }
    }

    /**
     * Cancels all requests in this queue whose tag is the given object (compared by identity),
     * queued or in flight: their listeners are never called.
     */
    public void cancelAll(Object tag) {
        synchronized (mCurrentRequests) {
            for (Request<?> request : mCurrentRequests) {
                if (request.getTag() == tag) {
                    request.cancel();
                }
            }
        }
    }

    void finish(Request<?> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.remove(request);
        }
    }
}
