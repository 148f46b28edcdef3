package de.braranex.avril.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's AsyncTasks (sign-in, attachment download and upload) run on Android's background
 * executor. Here they are queued from whatever thread starts them, and {@link #runAll()} runs them
 * in order, then idles the main looper for their onPostExecute.
 */
public final class BackgroundTasks {
    private static final ConcurrentLinkedQueue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();

    private BackgroundTasks() {
    }

    /** Call before the tasks start (e.g. in @Before); Robolectric drops the override after each test. */
    public static void queue() {
        QUEUE.clear();
        ShadowPausedAsyncTask.overrideExecutor(QUEUE::add);
    }

    /** Runs every queued task, including those queued meanwhile, and idles the main looper. */
    public static void runAll() {
        Runnable task;
        while ((task = QUEUE.poll()) != null) {
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
