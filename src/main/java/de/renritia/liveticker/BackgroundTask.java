/*
 * Runs subclass work on a pool thread while the AsyncTask thread waits for it: onPrepare, then
 * runTask through a future, then onFinish in a finally block and onComplete after it. Any
 * exception, including one wrapped by the future, goes to logError. Cancelling the task cancels
 * the future with interruption.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * An asynchronous task that runs its work on a separate executor, so that the work is interrupted when the task is cancelled.
 */
public abstract class BackgroundTask<Params> extends AsyncTask<Params, Void, Void> {
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    /**
     * Null until executeTask submits the work, so a cancel that arrives before then interrupts
     * nothing.
     */
    private Future<Void> pendingFuture;

    abstract void onPrepare(Params[] params);

    abstract void onFinish();

    abstract void onComplete();

    abstract void runTask() throws IOException;

    @Override
    protected Void doInBackground(Params... params) {
        return executeTask(params);
    }

    protected Void executeTask(Params[] params) {
        onPrepare(params);
        try {
            pendingFuture = executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    BackgroundTask.this.runTask();
                    return null;
                }
            });
            pendingFuture.get();
        } catch (Exception e) {
            // Catching Exception lets the method carry on after a failure, so onComplete still
            // runs after onFinish.
            logError(e);
        } finally {
            onFinish();
        }
        onComplete();
        return null;
    }

    void logError(Exception e) {
        e.printStackTrace();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (pendingFuture != null) {
            pendingFuture.cancel(true);
        }
    }
}
