/*
 * Keeps recent search queries in the platform's recent-suggestions store; the authority string
 * here must match the one the saving code uses.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

// Recent search queries, saved by FeedItemListFragment under <package>.suggestion.provider, mode 1.
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public SuggestionProvider() {
        setupSuggestions("com.powerful.magic.spell.casting.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
