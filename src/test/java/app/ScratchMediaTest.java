package app;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import com.appyet.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.time.Duration;
@RunWith(RobolectricTestRunner.class)
public class ScratchMediaTest {
    @Test public void t() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.View d = a.getWindow().getDecorView();
        System.out.println("DBG1 dv=" + d.getWindowVisibility() + " vis=" + d.getVisibility() + " appVis=" + org.robolectric.util.ReflectionHelpers.getField(d.getViewRootImpl(), "mAppVisible") + " stopped=" + org.robolectric.util.ReflectionHelpers.getField(d.getViewRootImpl(), "mStopped"));
        d.getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("DBG2 dv=" + d.getWindowVisibility() + " finishing=" + a.isFinishing());
    }
}
