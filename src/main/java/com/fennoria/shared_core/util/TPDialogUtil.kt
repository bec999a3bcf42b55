/*
 * Sets the icon of an alert dialog to an account avatar or an image from a URL. The delayed entry
 * points launch a coroutine on the caller's scope and then show a blank placeholder icon right
 * away. That coroutine loads a 64-size icon on the IO dispatcher and sets it on the dialog once
 * the load finishes. Account icons are loaded through the Twitter or Mastodon client, chosen by
 * instance name, and fall back to the generic profile icon when no such account is stored. The
 * memory-cache variants run synchronously and return a 48-size icon, or null when the avatar is
 * not cached.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import com.fennoria.domain.IconSize
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.shared_core.CoilUtil
import com.fennoria.shared_core.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import twitter4j.User

object TPDialogUtil {
    /**
     * Builds the generic profile icon, rounded when TPConfig.useRoundedThumbnail is on, for when
     * no account is available to load an avatar with.
     */
    private fun fallbackProfileDrawable(
        context: Context,
        logger: MyLogger
    ): Drawable? {
        val drawableWithBounds = TPIcons.profile.toDrawableWithBounds(context)
        logger.dd("fallback")
        return TPImageUtil.getRoundedDrawable(context, drawableWithBounds, TPConfig.useRoundedThumbnail.value)
    }

    /**
     * Loads the icon inside withContext(Dispatchers.IO) and calls setIcon only after that block
     * returns, so the dialog is touched on the launching coroutine's context. The returned
     * drawable is nullable and is set on the dialog even when null.
     */
    private suspend fun setAccountIconAsync(
        dialog: MyAlertDialog,
        win: ScreenNameWIN,
        context: Context
    ): Drawable? {
        val logger = MyLogger("")
        val drawable = withContext(Dispatchers.IO) {
            logger.dd("アイコンロード[$win]")
            // Any instance that is not Twitter takes the Mastodon branch.
            if (win.instanceName.isTwitter()) {
                val accountLoader = AccountLoader(logger, null)
                val account = accountLoader.getCurrentOrFirstTwitterAccount()
                if (account == null) {
                    // アカウントがない
                    logger.ii("Twitter アカウントがないので fallback")
                    // return@withContext leaves only the IO block, so this fallback icon is still
                    // set on the dialog below.
                    return@withContext fallbackProfileDrawable(context, logger)
                }

                // The client is built from the current or first stored account, while win names
                // the user whose icon is fetched.
                val twitter = Twitter4JUtil.getTwitterInstance(account.accountId)
                AccountIconLoader(context, logger).loadTwitterAccountIconDrawableWithRoundedAsync(
                    twitter,
                    win,
                    IconSize(64).toPixel(context)
                )
            } else {
                val accountLoader = AccountLoader(logger, null)
                val account = accountLoader.getCurrentOrFirstMastodonAccount()
                if (account == null) {
                    // アカウントがない
                    logger.ii("Mastodon アカウントがないので fallback")
                    return@withContext fallbackProfileDrawable(context, logger)
                }

                val client = Mastodon4jUtil.getMastodonClient(account, logger)
                AccountIconLoader(context, logger).loadMastodonAccountIconDrawableWithRoundedAsync(
                    client,
                    win,
                    IconSize(64).toPixel(context)
                )
            }
        }
        dialog.setIcon(drawable)
        return drawable
    }

    /**
     * Unlike the account path, a null result from the loader is replaced with the profile icon, so
     * the rounding step always gets a drawable.
     */
    private suspend fun setImageIconAsync(
        dialog: MyAlertDialog,
        imageUrl: String,
        context: Context
    ): Drawable? {
        val logger = MyLogger("")
        val drawable = withContext(Dispatchers.IO) {
            logger.dd("アイコンロード[$imageUrl]")
            val acctIconLoader = AccountIconLoader(context, logger)
            var drawable = acctIconLoader.loadAccountIconDrawable(
                imageUrl,
                IconSize(64).toPixel(context),
                null
            )
            if (drawable == null) {
                // fallback
                drawable = TPIcons.profile.toDrawableWithBounds(context)
                logger.dd("fallback")
            }
            // This is the block's value. The fallback goes through the same rounding setting as a
            // loaded image.
            TPImageUtil.getRoundedDrawable(context, drawable, TPConfig.useRoundedThumbnail.value)
        }
        dialog.setIcon(drawable)
        return drawable
    }

    /**
     * Checks only Coil's memory cache and starts no network load. On a miss it returns null and
     * leaves the builder's icon unchanged.
     */
    fun setAccountIconFromMemoryCache(
        ab: IconAlertDialogBuilder,
        account: Account,
        context: Context
    ): Drawable? {
        val url = account.avatar
        val drawable = CoilUtil.loadFromMemoryCache(context, url, false)
        if (drawable != null) {
            // Cached images are resized to IconSize(48), smaller than the 64 used by the async
            // loaders.
            val resizedDrawable = TPImageUtil.getResizedImage(
                context,
                drawable.toBitmap(),
                IconSize(48),
                TPConfig.useRoundedThumbnail.value
            )!!
            ab.setIcon(resizedDrawable)
            return resizedDrawable
        }
        return null
    }

    fun setAccountIconFromMemoryCache(ab: IconAlertDialogBuilder, user: User, context: Context): Drawable? {
        // The URL depends on the image quality setting. A null URL returns null, the same as a
        // cache miss.
        val url = ProfileImage.getUrlByQualitySetting(user)
        if (url != null) {
            val drawable = CoilUtil.loadFromMemoryCache(context, url, false)
            if (drawable != null) {
                val resizedDrawable = TPImageUtil.getResizedImage(
                    context,
                    drawable.toBitmap(),
                    IconSize(48),
                    TPConfig.useRoundedThumbnail.value
                )!!
                ab.setIcon(resizedDrawable)
                return resizedDrawable
            }
        }
        return null
    }

    /**
     * ユーザーのアイコンを遅延して表示する
     *
     * @param dialog ダイアログ
     * @param context コンテキスト
     * @param screenNameWIN ユーザーのスクリーン名
     */
    fun setAccountIconWithDelay(
        dialog: MyAlertDialog,
        context: Context,
        lifecycleScope: CoroutineScope,
        screenNameWIN: ScreenNameWIN
    ) {
        // 非同期でアイコンのロードを開始する
        MyLog.dd("アカウントアイコンの遅延ロード開始")
        // The coroutine belongs to lifecycleScope. If that scope is cancelled before the load
        // ends, setIcon is never called and the dialog keeps the placeholder.
        lifecycleScope.launch {
            setAccountIconAsync(dialog, screenNameWIN, context)
        }

        // 先にダミーのアイコンを表示する
        dialog.setIcon(ResourcesCompat.getDrawable(context.resources, R.drawable.blank_image, null))
    }

    /**
     * アイコンを遅延して表示する
     *
     * @param dialog ダイアログ
     * @param context コンテキスト
     * @param imageUrl 画像URL
     */
    fun setImageIconWithDelay(
        dialog: MyAlertDialog,
        context: Context,
        lifecycleScope: CoroutineScope,
        imageUrl: String
    ) {
        // 非同期でアイコンのロードを開始する
        MyLog.dd("アカウントアイコンの遅延ロード開始")
        // Same flow as the account variant, but the URL is loaded directly with no account lookup.
        lifecycleScope.launch {
            setImageIconAsync(dialog, imageUrl, context)
        }

        // 先にダミーのアイコンを表示する
        dialog.setIcon(ResourcesCompat.getDrawable(context.resources, R.drawable.blank_image, null))
    }
}
