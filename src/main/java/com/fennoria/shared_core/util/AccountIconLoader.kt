package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.collection.LongSparseArray
import coil.Coil
import coil.executeBlocking
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.fennoria.domain.IconSize
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import jp.quasatro.util.fixBounds
import mastodon4j.MastodonClient
import twitter4j.Twitter
import twitter4j.User

/**
 * Account avatars through Coil. The "WithRounded" loads never fail: a missing icon becomes the
 * profile icon, and the result is rounded as TPConfig.useRoundedThumbnail says.
 */
class AccountIconLoader(private val context: Context, private val logger: MyLogger) {

    suspend fun loadTwitterAccountIconDrawableWithRoundedAsync(twitter: Twitter?, win: ScreenNameWIN, sizePx: Int): Drawable {
        val drawable = AccountLoadUtil.loadTwitterAccountIconDrawableAsync(context, twitter, win, sizePx, null)
        return roundedOrFallback(drawable, win)
    }

    /**
     * Loads the account (a blocking call of the client), then its avatar.
     */
    suspend fun loadMastodonAccountIconDrawableWithRoundedAsync(client: MastodonClient?, win: ScreenNameWIN, sizePx: Int): Drawable {
        val account = AccountLoadUtil.loadMastodonAccountUser(client, win)
        val drawable = account?.avatar?.let { loadAccountIconDrawable(it, sizePx, null) }
        return roundedOrFallback(drawable, win)
    }

    /**
     * Blocking: from Coil's caches if there, else (after onDownloadStart) from the network. Null
     * when both fail. Call it off the main thread.
     */
    fun loadAccountIconDrawable(url: String, sizePx: Int, onDownloadStart: (() -> Unit)?): Drawable? {
        val imageLoader = Coil.imageLoader(context)
        val cacheRequest = ImageRequest.Builder(context).data(url).size(sizePx)
            .networkCachePolicy(CachePolicy.DISABLED)
            .build()
        (imageLoader.executeBlocking(cacheRequest) as? SuccessResult)?.let {
            return it.drawable.also { d -> d.fixBounds() }
        }

        logger.dd("not cached, download[$url]")
        onDownloadStart?.invoke()
        val request = ImageRequest.Builder(context).data(url).size(sizePx).build()
        val result = imageLoader.executeBlocking(request)
        if (result !is SuccessResult) {
            logger.ww("load failed[$url]")
            return null
        }
        return result.drawable.also { it.fixBounds() }
    }

    suspend fun loadTwitterAccountIconDrawableAsync(win: ScreenNameWIN, sizePx: Int): Drawable? {
        return AccountLoadUtil.loadTwitterAccountIconDrawableAsync(context, win, sizePx)
    }

    suspend fun loadTwitterAccountIconDrawableAsync(user: User, sizePx: Int, onDownloadStart: (() -> Unit)?): Drawable? {
        return AccountLoadUtil.loadTwitterAccountIconDrawableAsync(context, user, sizePx, onDownloadStart)
    }

    /**
     * Rounded icons keyed by account id value; an account whose icon fails gets the user icon.
     */
    suspend fun loadTwitterAccountIconDrawablesWithRoundedAsync(
        accounts: List<TPAccount>,
        size: IconSize,
        onDownloadStart: () -> Unit
    ): LongSparseArray<Drawable> {
        return AccountLoadUtil.loadTwitterAccountIconDrawablesWithRoundedAsync(context, accounts, size, onDownloadStart)
    }

    private fun roundedOrFallback(drawable: Drawable?, win: ScreenNameWIN): Drawable {
        val icon = drawable ?: TPIcons.profile.toDrawableWithBounds(context).also {
            logger.dd("fallback[$win]")
        }
        return TPImageUtil.getRoundedDrawable(context, icon, TPConfig.useRoundedThumbnail.value)
    }
}
