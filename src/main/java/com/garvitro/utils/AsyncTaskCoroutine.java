/*
 * Base class for the screens' background requests: subclasses implement doInBackground and may
 * override the two main-thread hooks, then start the work with execute.
 */
package com.garvitro.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask-like base: execute() runs onPreExecute on the calling (main) thread, doInBackground
 * on a shared background thread, then onPostExecute with its result on the main thread. Tasks
 * run one after another in the order they were started.
 */
public abstract class AsyncTaskCoroutine<Params, Result> {

    /**
     * The executor is static, so its single thread is shared by every subclass on every screen. A
     * long upload therefore holds back any list request started after it.
     */
    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor();

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        // onPreExecute runs synchronously in the caller before the work is queued, so a progress
        // dialog it shows appears at once.
        onPreExecute();
        // The handler is bound to the main looper rather than the caller's, so onPostExecute lands
        // on the main thread even if execute was called from another thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        BACKGROUND.execute(() -> {
            // If doInBackground throws, the exception ends this run on the executor thread and
            // onPostExecute is never posted.
            final Result result = doInBackground(params);
            mainHandler.post(() -> onPostExecute(result));
        });
    }
}
