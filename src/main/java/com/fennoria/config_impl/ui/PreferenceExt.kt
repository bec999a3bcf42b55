package com.fennoria.config_impl.ui

import androidx.annotation.StringRes
import androidx.preference.Preference
import com.fennoria.domain.EditionType
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.toDrawable
import com.fennoria.mst_core.MstUtil
import g3.IconDrawableSource

/**
 * The row's icon in the given colour (as ConfigFragmentBase.setIcon(pref, icon, color)).
 */
fun Preference.setIcon(icon: IconDrawableSource, color: TPColor) {
    this.icon = IconWithColor(icon, color).toDrawable(context)
}

/**
 * The title, with the tweet wording swapped for the toot wording in the Mastodon edition.
 */
fun Preference.setTitleWithReplaceTootsIfMastodonEdition(title: String, edition: EditionType) {
    this.title = MstUtil.replaceTootsBoostFavoritesIfMastodonEdition(context, title, edition)
}

fun Preference.setTitleWithReplaceTootsIfMastodonEdition(@StringRes titleId: Int, edition: EditionType) {
    setTitleWithReplaceTootsIfMastodonEdition(context.getString(titleId), edition)
}

fun Preference.setSummaryWithReplaceTootsIfMastodonEdition(@StringRes summaryId: Int, edition: EditionType) {
    summary = MstUtil.replaceTootsBoostFavoritesIfMastodonEdition(context, context.getString(summaryId), edition)
}
