/*
 * Launches MainActivity under Robolectric and checks two things: that Home opens as the
 * ExploreData fragment, and that its grid, once its adapter is filled, holds one titled tile per
 * module. Divider entries are skipped before the titles are compared.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import app.explore.list.HomeGridAdapter;
import app.feeditem.list.ExploreData;
import com.appyet.activity.MainActivity;
import com.powerful.magic.spell.casting.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsHomeGridWithATileForEachModule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ExploreData);
        RecyclerView grid = activity.findViewById(R.id.home_recycler);
        // The adapter is set and filled after launch, so the test waits until it exists and has
        // more than two entries. Before then the loop below would find nothing to collect.
        TestUtil.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 2);
        List<String> titles = new ArrayList<>();
        for (ExploreData.ExploreItem item : ((HomeGridAdapter) grid.getAdapter()).items) {
            if (!item.isDivider) {
                titles.add(item.title);
            }
        }
        // Every module of the shipped configuration but Home itself and Downloads, which the grid leaves out.
        assertEquals(new TreeSet<>(Arrays.asList("RSS News", "Atom Blog", "RDF Digest", "Podcasts", "Unread News", "Blogs", "Forum")), new TreeSet<>(titles));
        // The set comparison hides repeats, so this count of 7 checks that no module got two
        // tiles.
        assertEquals(7, titles.size());
    }
}
