/*
 * Moves the outcome of a request from the worker thread that ran it onto the Handler's thread by
 * posting a runnable. Errors are wrapped as failed responses, so one runnable handles both cases.
 * The runnable first removes the request from its queue, then calls the listener unless the
 * request was cancelled, then the optional extra runnable.
 */
package cn.melsavel.net;

import android.os.Handler;

/**
 * Delivers responses and errors on the thread of the given Handler (the main thread).
 */
public class HandlerDelivery implements ResponseDelivery {

    private final Handler mHandler;

    public HandlerDelivery(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void postResponse(Request<?> request, Response<?> response) {
        postResponse(request, response, null);
    }

    @Override
    public void postResponse(Request<?> request, Response<?> response, Runnable runnable) {
        mHandler.post(new ResponseDeliveryRunnable(request, response, runnable));
    }

    @Override
    public void postError(Request<?> request, VolleyError error) {
        mHandler.post(new ResponseDeliveryRunnable(request, Response.error(error), null));
    }

    private static class ResponseDeliveryRunnable implements Runnable {
        private final Request mRequest;
        private final Response mResponse;
        private final Runnable mRunnable;

        ResponseDeliveryRunnable(Request<?> request, Response<?> response, Runnable runnable) {
            mRequest = request;
            mResponse = response;
            mRunnable = runnable;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // Finishing comes before the cancel check, so a cancelled request still leaves the
            // queue's set of current requests.
            mRequest.finish();
            // Checked here, on the main thread, so a request cancelled before this point is
            // never delivered.
            if (mRequest.isCanceled()) {
                return;
            }
            if (mResponse.isSuccess()) {
                mRequest.deliverResponse(mResponse.result);
            } else {
                mRequest.deliverError(mResponse.error);
            }
            // The extra runnable runs only after a delivery; a cancelled request returns before
            // it.
            if (mRunnable != null) {
                mRunnable.run();
            }
        }
    }
}
