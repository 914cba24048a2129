/*
 * Shared helpers for the Robolectric tests: waiting for the app's background tasks and the paused
 * main looper to settle, tapping toolbar menu entries, picking a free port for the feed server and
 * reading a drawable's tint. The await methods rely on tasksDone, so a condition is judged only
 * when the BackgroundTask executor has no active thread and the looper has nothing due.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MenuItem;
import androidx.appcompat.widget.Toolbar;
import app.task.BackgroundTask;
import com.appyet.activity.MainActivity;
import com.powerful.magic.spell.casting.R;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

public final class TestUtil {

    /**
     * Lets background tasks finish: idles the main looper in 50 ms steps until the condition holds and no
     * BackgroundTask runs; fails after 15 s. The clock stands still while a task runs, so a slow machine
     * sees no more of the app's delays (snackbars, refresh spinners) pass than a fast one.
     */
    public static void await(BooleanSupplier until) {
        await(0, until);
    }

    /** The same, idling for at least minMillis first. A condition that throws has not held yet (views not bound). */
    public static void await(long minMillis, BooleanSupplier until) {
        // The timeout is wall-clock time, not looper time, which moves only when the loop idles
        // it.
        long end = System.currentTimeMillis() + 15000;
        for (long idled = 0; ; ) {
            if (tasksDone()) {
                // Looper time moves only in this branch, so a minMillis of 1250 needs 25 passes
                // here with no task running.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                idled += 50;
                // tasksDone is asked again because idling may have started a new task or posted
                // its results.
                if (idled >= minMillis && tasksDone() && holds(until)) {
                    return;
                }
            } else {
                // A task is still running: this runs only what is already due, without moving the
                // clock, and gives the task's thread real time.
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** True when no BackgroundTask runs and the main looper has run what the finished ones posted. */
    public static boolean tasksDone() {
        try {
            // EXECUTOR is a private static field of BackgroundTask read by reflection; if it is
            // renamed, every wait fails with AssertionError.
            Field executor = BackgroundTask.class.getDeclaredField("EXECUTOR");
            executor.setAccessible(true);
            // getActiveCount counts threads running a task, and isIdle means nothing due is left
            // on the main looper.
            return ((ThreadPoolExecutor) executor.get(null)).getActiveCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException notYet) {
            // Only a RuntimeException counts as not yet; a failing assertion inside the condition
            // is an Error and still fails the test.
            return false;
        }
    }

    /** Taps the entry of MainActivity's options menu (the toolbar's overflow). */
    public static void tapMenu(MainActivity activity, int id) {
        // Runs pending main-thread work first so the menu is built before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item has the id or nothing handled it,
        // which fails the test.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    /** Sets feed.port, read by Metadata.load and the feed server, to a free port, so a server already running does not clash. */
    public static void pickFeedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes at the end of the block, which frees the port for the feed server
            // to bind later.
            System.setProperty("feed.port", String.valueOf(socket.getLocalPort()));
        }
    }

    /** The tint colour a menu item's icon (a shape) was given: Drawable has no getter, so it is read from the state. */
    public static int tint(MenuItem item) throws ReflectiveOperationException {
        Drawable icon = item.getIcon();
        // The icon's class must declare mGradientState, or NoSuchFieldException reaches the
        // caller. getDefaultColor gives the colour for the default state.
        Field field = icon.getClass().getDeclaredField("mGradientState");
        field.setAccessible(true);
        Object state = field.get(icon);
        Field tint = state.getClass().getDeclaredField("mTint");
        tint.setAccessible(true);
        return ((ColorStateList) tint.get(state)).getDefaultColor();
    }
}
