package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Lets background tasks finish: runs the main looper until the condition holds (5 s at most). */
public final class TestUtil {

    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Sets feed.port, read by Metadata.load and the feed server, to a free port, so a server already running does not clash. */
    public static void pickFeedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("feed.port", String.valueOf(socket.getLocalPort()));
        }
    }

    /** Runs the main looper for the given time, letting tasks started meanwhile finish. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
