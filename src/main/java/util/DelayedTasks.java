package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread, now or after a delay (from Bluetooth and network threads).
 */
public class DelayedTasks {
    public static void post(Runnable task) {
        // Each call builds its own Handler, but all post to the one main queue.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
