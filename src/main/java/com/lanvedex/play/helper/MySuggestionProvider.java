/*
 * Backs recent-search suggestions, storing only query text (DATABASE_MODE_QUERIES) under the
 * authority passed to setupSuggestions.
 */
package com.lanvedex.play.helper;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.lanvedex.play.helper.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider(){
        setupSuggestions(AUTHORITY, MODE);
    }

}
