/*
 * Runs a loading job on a shared cached thread pool and delivers its result through a main-looper
 * Handler. The status moves from PENDING to RUNNING to FINISHED, and execute enforces a single
 * run. Cancelling only sets a flag, which is checked before the work and again before delivery; a
 * running thread is never interrupted.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and hands its result to onPostExecute on the main
 * thread. onPreExecute runs on the thread that calls execute. A task runs once.
 */
public abstract class AsyncLoadTask<P, G, R> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * Shared by all tasks; a cached pool starts threads as they are needed, so tasks run side by
     * side rather than in turn.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * volatile because both the calling thread and the main thread write it, and any thread may
     * read it.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public TaskStatus getStatus() {
        return status;
    }

    /** A cancelled task skips doInBackground if it has not started, and always onPostExecute. */
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only sets the flag, so a doInBackground already running goes on to its end.
        cancelled = true;
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @SafeVarargs
    public final AsyncLoadTask<P, G, R> execute(final P... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        // A task cancelled from within onPreExecute never reaches the pool and finishes at once.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A cancel that comes before the worker starts yields a null result without any
                // background work.
                final R result = cancelled ? null : doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                        // FINISHED is set on the main thread after delivery, for cancelled tasks
                        // as well.
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract R doInBackground(P... params);

    public void onProgressUpdate(G... values) {
    }

    public void onPostExecute(R result) {
    }
}
