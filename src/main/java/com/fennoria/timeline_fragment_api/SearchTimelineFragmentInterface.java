package com.fennoria.timeline_fragment_api;

/**
 * The search page: the main screen reads and sets its search text and starts a search. Java, so
 * that callers may read the text as the property searchText as well.
 */
public interface SearchTimelineFragmentInterface {
    String getSearchText();

    void changeSearchKeyword(String query);

    void doStartSearch(String query);

    void showSearchSelectMenuOrStartSearchLoadTask();
}
