package app.feeditem.list;

import androidx.fragment.app.Fragment;

/**
 * A parent fragment that hosts search results; a list inside it hides the search bar.
 */
public class SearchResultsFragment extends Fragment {
}
