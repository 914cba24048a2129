package app.explore.list;

import app.explore.HomeSource.HomeItem;

import java.util.List;

/** HomeListAdapter2's name for the home list diff. */
public class HomeDiffCallback extends HomeItemDiffCallback {

    public HomeDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        super(newItems, oldItems);
    }
}
