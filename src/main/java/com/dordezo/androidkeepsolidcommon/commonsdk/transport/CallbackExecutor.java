/*
 * Runs a Callable on a caller-supplied ExecutorService and reports the outcome to an optional
 * ResultCallback on the main thread. submit wraps the callable. A normal result goes through
 * dispatchResult and a KSException goes through dispatchError, and both hand the callback to
 * runOnMain. Other exception types skip the callback and surface through the returned Future.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.transport;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class CallbackExecutor {
    /**
     * Supplied and owned by the caller; this class never shuts it down.
     */
    @NonNull
    private ExecutorService executor;
    /**
     * Static, so every instance posts to the same main-thread Handler.
     */
    private static final Handler mainHandler
            = new Handler(Looper.getMainLooper());
    private static final Thread mainThread
            = Looper.getMainLooper().getThread();

    public CallbackExecutor(@NonNull ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * With a null callback the error is dropped, and the caller learns of it only as a null result
     * from the Future.
     */
    private <T> void dispatchError(KSException error, @Nullable ResultCallback<T> callback) {
        if (null != callback) {
            runOnMain(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                }
            );
        }
    }

    private <T> void dispatchResult(T result, @Nullable ResultCallback<T> callback) {
        if (null != callback) {
            runOnMain(
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    }
            );
        }
    }

    /**
     * Runs the callback at once when already on the main thread, and otherwise posts it. submit's
     * callables run on executor threads, so there the callback is posted and runs after call()
     * returns.
     */
    private void runOnMain(@NonNull Runnable runnable) {
        if (Thread.currentThread() != mainThread) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public <T> Future<T> submit(@NonNull final Callable<T> callable,
                                @Nullable final ResultCallback<T> callback) {
        return executor.submit(
                new Callable<T>() {
                    @Override
                    public T call() throws Exception {
                        try {
                            T result = callable.call();
                            dispatchResult(result, callback);
                            return result;
                        }
                        catch (KSException e) {
                            dispatchError(e, callback);
                            // A KSException completes the Future with null instead of an
                            // ExecutionException, so a null result can also mean failure.
                            return null;
                        }
                    }
                }
        );
    }
}
