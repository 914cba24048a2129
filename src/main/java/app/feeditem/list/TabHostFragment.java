package app.feeditem.list;

import androidx.fragment.app.Fragment;

/**
 * A parent fragment that hosts feed item lists in tabs; the lists test for it to leave the title
 * and the tab strip to the host.
 */
public class TabHostFragment extends Fragment {
}
