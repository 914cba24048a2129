/*
 * Starts the feed and forum servers around each test, launches MainActivity through Robolectric,
 * and then either prints the visible text of the launch screen or renders it to a PNG file. Both
 * tests share launch(), which builds and sets up the activity and then waits a fixed time before
 * the view tree is read. The screenshot test needs native graphics, so it is skipped on other
 * processors.
 */
package app;

import static org.junit.Assume.assumeTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.server.feed.FeedServer;
import app.server.forum.ForumServer;
import com.appyet.activity.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in servers run, Robolectric launches MainActivity as Android would,
 * and the texts of the launch screen are printed; where native graphics load, a screenshot goes to
 * target/screenshot.png. Not part of the test suite (run with -Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Runs before each test, so both servers are up before launch() builds the activity.
     */
    @Before
    public void startServers() throws Exception {
        FeedServer.start();
        ForumServer.start();
    }

    /**
     * JUnit runs this after every test, including one that fails or is skipped by assumeTrue, so
     * the servers never stay running into the next test.
     */
    @After
    public void stopServers() {
        FeedServer.stop();
        ForumServer.stop();
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is always true and the limit is 1500, which gives work started during
        // setup() time to run before the views are read.
        TestUtil.await(1500, () -> true);
        return activity;
    }

    @Test
    public void start() {
        View root = launch().getWindow().getDecorView();
        System.out.println("=== Launch screen ===");
        print(root);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshot() throws Exception {
        String arch = System.getProperty("os.arch");
        // Other architectures mark the test as skipped rather than failed.
        assumeTrue("native graphics load on x86_64 only", "amd64".equals(arch) || "x86_64".equals(arch));
        View root = launch().getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080 by 1920 pixels, the same size as
        // the bitmap, so draw() has a sized tree to render.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view ends the walk at that view, so none of its children are
        // printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text are printed; ViewGroups are then descended in child
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
