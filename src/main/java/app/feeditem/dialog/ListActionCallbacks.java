/*
 * Interface with no default behaviour; each list screen supplies both methods.
 */
package app.feeditem.dialog;

/**
 * Actions a list screen answers for its host: redraw its menu and state, and handle a request to
 * close the search.
 */
public interface ListActionCallbacks {
    void refreshAll();

    boolean onSearchCloseRequested();
}
