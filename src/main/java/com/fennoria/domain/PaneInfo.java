package com.fennoria.domain;

import android.content.Context;

import g3.IconDrawableSource;

/**
 * 1つのタブ(ペイン)の設定。core.PaneInfoImpl が実装し、JSON で保存・復元する。
 *
 * A Java interface, so Kotlin callers can use both forms: paneInfo.isStartupPane and
 * paneInfo.isStartupPane(), paneInfo.accountId and paneInfo.getAccountId().
 */
public interface PaneInfo {

    PaneType getType();

    /**
     * Key of the tab's stored records; null for types that store none.
     */
    TabKey getTabKey();

    Param getParam();

    /**
     * The tab's own account, or AccountId.DEFAULT when it follows the main account.
     */
    AccountId getAccountId();

    void setAccountId(AccountId accountId);

    /**
     * Back to following the main account.
     */
    void removeAccountId();

    AccountIdWIN getAccountIdWIN();

    void setAccountIdWIN(AccountIdWIN accountIdWIN);

    boolean isStartupPane();

    void setStartupPane(boolean startupPane);

    /**
     * The home timeline that follows the main account; it cannot be deleted.
     */
    boolean isDefaultAccountHomeTab();

    IconDrawableSource getIconId();

    boolean getUseAutoUpdate();

    /**
     * Records are shown in stored order rather than sorted by id.
     */
    boolean isKeepOrder();

    /**
     * Name of the file caching the last loaded data; null for types without one.
     */
    String getCacheFilename();

    /**
     * Whether the loaded rows of this type are kept in the database.
     */
    boolean isDBStorableType();

    /**
     * The tab's colour, or defaultColor when none was chosen.
     */
    TPColor getColorOrDefaultIconColor(TPColor defaultColor);

    String getDefaultPageTitle(Context context);

    String toJsonText();

    /**
     * Type-specific settings. Unused numbers are -1 and unused texts null.
     */
    interface Param {
        ScreenName getScreenName();

        long getUserId();

        long getStatusId();

        long getSearchTargetStatusId();

        long getColorId();

        TPColor getColor();

        long getListId();

        void setListId(long listId);

        String getListName();

        void setListName(String listName);

        String getSearchName();

        void setSearchName(String searchName);

        void setSearchId(long searchId);

        void setSearchQuery(String searchQuery);

        String getInitialSearchText();

        boolean isLikedOrder();

        void setLikedOrder(boolean likedOrder);

        boolean isUserTweetMediaTab();
    }
}
