/*
 * Scroll listener that pages a grid list. It tracks the item count seen after the last request, a
 * loading flag and a page number, and calls onLoadMore from onScrolled.
 */
package app.feeditem.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within a few rows of the end. One request
 * is made per growth of the list: after onLoadMore it waits until the row count rises before it
 * asks again, so a page that adds nothing ends the requests until reset().
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Rows (of spanCount cells each) left below the last visible one when the next page is asked.
     */
    private static final int THRESHOLD_ROWS = 5;
    private final GridLayoutManager layoutManager;
    /**
     * The first load counts as page 0, so the first onLoadMore receives 1.
     */
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        int last = layoutManager.findLastVisibleItemPosition();
        if (total < previousTotal) {
            // The list was replaced by a shorter one: start counting pages again.
            currentPage = 0;
            previousTotal = total;
            // An empty list keeps waiting for growth; a shorter non-empty list may request page 1
            // at once if its end is already near.
            loading = total == 0;
        }
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // Example: with spanCount 2 and 40 items, the next page is requested once the last visible
        // position reaches 30, since 30 + 5 * 2 >= 40. last is -1 while nothing is laid out, which
        // never triggers a request.
        if (!loading && last >= 0 && last + THRESHOLD_ROWS * layoutManager.getSpanCount() >= total) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    /**
     * Forgets the pages counted, for a list that is loaded anew.
     */
    public void reset() {
        // loading starts as true, so the first load of a fresh list is awaited before any page is
        // requested.
        currentPage = 0;
        previousTotal = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page);
}
