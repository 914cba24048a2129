package app.task;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs doInBackground off the main thread and onPostExecute back on it.
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private volatile TaskStatus status = TaskStatus.PENDING;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Task already " + status);
        }
        status = TaskStatus.RUNNING;
        final Handler main = new Handler(Looper.getMainLooper());
        onPreExecute();
        EXECUTOR.execute(() -> {
            Result result = null;
            Throwable error = null;
            try {
                result = doInBackground(params);
            } catch (Throwable e) {
                error = e;
            }
            final Result r = result;
            final Throwable err = error;
            main.post(() -> {
                try {
                    if (err != null) {
                        throw new RuntimeException(err);
                    }
                    onPostExecute(r);
                } finally {
                    status = TaskStatus.FINISHED;
                }
            });
        });
        return this;
    }

    public final TaskStatus getStatus() {
        return status;
    }
}
