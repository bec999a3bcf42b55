/*
 * Loads Twitter and Mastodon account profiles and Twitter profile icons. Profile JSON is read from
 * cache files held by AccountCacheFileDataStore under AccountId.DEFAULT, and the API is called
 * only when no file exists, after which the raw JSON is saved. Icon loading first resolves a
 * Twitter User through that cache, then turns Coil's callback requests into a suspend result: a
 * cache-only attempt comes first, then a normal request. The bulk helpers load icons one account
 * at a time, use a bundled icon when loading gives null, round each icon according to TPConfig and
 * key the results by account id.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.collection.LongSparseArray
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.target.Target
import com.fennoria.domain.AccountId
import com.fennoria.domain.IconSize
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLog
import jp.quasatro.util.fixBounds
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Account
import mastodon4j.api.exception.MastodonException
import mastodon4j.api.method.Accounts
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

object AccountLoadUtil {
    fun loadMastodonAccountUser(
        client: MastodonClient?,
        screenNameWithInstance: ScreenNameWIN
    ): Account? {
        if (client == null) {
            return null
        }

        // Both the screen name and the instance name go into the file name, so the same screen
        // name on different instances gets separate cache files.
        val jsonFileName = "mst_profile_${screenNameWithInstance.screenName}_${screenNameWithInstance.instanceName}.json"
        val fileDataStore = AccountCacheFileDataStore(AccountId.DEFAULT)
        val jsonString = fileDataStore.loadAsString(jsonFileName)
        // An existing cache file is never refreshed here. If it fails to parse, the error is
        // logged and null is returned without trying the network.
        if (jsonString != null) {
            var account: Account? = null
            try {
                account = client.getSerializer().fromJson(jsonString, Account::class.java)
            } catch (e: Throwable) {
                MyLog.e(e)
            }
            return account
        }
        MyLog.w("no json file:$jsonFileName")
        try {
            var jsonStringForSave: String? = null
            // doOnJson captures the raw response body, so the cached file holds exactly what the
            // client's serializer parses on later calls.
            val account = Accounts(client).lookup(screenNameWithInstance.toAcct)
                .doOnJson { json, _ -> jsonStringForSave = json }
                .execute()
            // If no JSON was captured, nothing is saved. Only MastodonException is caught, so any
            // other exception reaches the caller.
            jsonStringForSave?.let {
                fileDataStore.saveAsString(jsonFileName, it)
            }
            return account
        } catch (e: MastodonException) {
            MyLog.e(e)
        }
        return null
    }

    suspend fun loadTwitterAccountIconDrawableAsync(
        context: Context,
        instance: ScreenNameWIN,
        iconSizePx: Int = IconSize(36).toPixel(context)
    ): Drawable? {
        // Uses the shared Twitter instance from Twitter4JUtil and no download callback. The
        // default size is IconSize(36) converted to pixels.
        return loadTwitterAccountIconDrawableAsync(context, Twitter4JUtil.getTwitterInstance(), instance, iconSizePx, null)
    }

    suspend fun loadTwitterAccountIconDrawableAsync(
        context: Context,
        twitter: Twitter?, // TPAccount の中に Twitter インスタンスを持たせるか検討
        instance: ScreenNameWIN?,
        iconSizePx: Int,
        onDownloadStart: (() -> Unit)?
    ): Drawable? {
        if (instance == null) return null
        // Only Twitter instance names are handled. Every other instance gets null, which the
        // callers below replace with a bundled icon.
        if (instance.instanceName.isTwitter()) {
            // This lookup may make a blocking API call when no profile cache file exists. A
            // missing user ends the load with null.
            val user = loadTwitterAccountUser(twitter, instance.screenName) ?: return null
            return loadTwitterAccountIconDrawableAsync(context, user, iconSizePx, onDownloadStart)
        } else {
            // ### OFF for Mastodon
            return null
        }
    }

    suspend fun loadTwitterAccountIconDrawableAsync(
        context: Context,
        user: User,
        iconSizePx: Int,
        onDownloadStart: (() -> Unit)?
    ): Drawable? {

        // 角丸処理を行わない、通常のアイコン取得
        val url = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.BIGGER)
        // The coroutine stays suspended until one of the callbacks below calls resume. Success,
        // cancellation and the second request's error each end in a resume.
        return suspendCoroutine { cont ->
            val request = ImageRequest.Builder(context).data(url).networkCachePolicy(CachePolicy.DISABLED)
                .target(object : Target {
                    override fun onStart(placeholder: Drawable?) {}

                    override fun onError(error: Drawable?) {}

                    // The coroutine is resumed through the target rather than the listener's
                    // onSuccess, because only the target receives the Drawable.
                    override fun onSuccess(result: Drawable) {
                        MyLog.d("loadTwitterAccountIconDrawable: キャッシュからの取得完了[$url]")

                        result.fixBounds()

                        // 取得完了
                        cont.resume(result)
                    }
                })
                .size(iconSizePx)
                .listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {}

                    override fun onCancel(request: ImageRequest) {
                        cont.resume(null)
                    }

                    // When the cache-only attempt fails, onDownloadStart is reported and a second
                    // request is started with default cache policies, which may download the
                    // image.
                    override fun onError(request: ImageRequest, throwable: Throwable) {
                        MyLog.d("loadTwitterAccountIconDrawable: キャッシュからの取得失敗[$url]")
                        MyLog.w(throwable)

                        onDownloadStart?.invoke()

                        // アイコン画像のダウンロードを試みる
                        val url2 = url
                        // This request has the same target and size as the first, so a download
                        // succeeds with a Drawable of the same shape.
                        val request2 = ImageRequest.Builder(context).data(url)
                            .target(object : Target {
                                override fun onStart(placeholder: Drawable?) {}

                                override fun onError(error: Drawable?) {}

                                override fun onSuccess(result: Drawable) {
                                    result.fixBounds()
                                    // 取得完了
                                    cont.resume(result)
                                }
                            })
                            .size(iconSizePx)
                            .listener(object : ImageRequest.Listener {
                                override fun onStart(request: ImageRequest) {}

                                override fun onCancel(request: ImageRequest) {
                                    cont.resume(null)
                                }

                                // Any failure of the download is turned into a null result, never
                                // an exception, so callers only need to check for null.
                                override fun onError(request: ImageRequest, throwable: Throwable) {
                                    MyLog.d("loadTwitterAccountIconDrawable: ディスク/ネットワークからの取得失敗[$url2]")
                                    MyLog.ee(throwable)
                                    // コルーチン終了（エラー）
                                    cont.resume(null)
                                }

                                // Only logs where the image came from. The result is delivered by
                                // the target's onSuccess above.
                                override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
                                    MyLog.d("loadTwitterAccountIconDrawable: [$metadata] からの取得完了[$url2]")
                                }
                            })
                            .build()
                        Coil.imageLoader(request2.context).enqueue(request2)
                    }

                    // Left empty because the first request's target already resumes on success.
                    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {}
                })
                .build()

            // enqueue returns at once; the suspension above does the waiting.
            Coil.imageLoader(request.context).enqueue(request)
        }
    }

    suspend fun loadTwitterAccountIconDrawableWithRoundedAsync(
        context: Context,
        twitter: Twitter,
        instance: ScreenNameWIN,
        iconSize: Int
    ): Drawable {
        // アイコン画像のロード
        var drawable = loadTwitterAccountIconDrawableAsync(context, twitter, instance, iconSize, null)
        // The fallback here uses TPIcons.profile without an explicit size, while the bulk loader
        // uses TPIcons.user at iconSizePx.
        if (drawable == null) {
            // fallback
            drawable = TPIcons.profile.toDrawableWithBounds(context)
            MyLog.dd("fallback")
        }

        MyLog.dd("アイコンロード完了[$instance]")
        // Rounding is applied to both loaded and fallback icons. Whether corners are rounded
        // follows TPConfig.useRoundedThumbnail.
        return TPImageUtil.getRoundedDrawable(context, drawable, TPConfig.useRoundedThumbnail.value)
    }

    suspend fun loadTwitterAccountIconDrawablesWithRoundedAsync(
        context: Context,
        tpAccounts: List<TPAccount>,
        iconSizePx: Int,
        onDownloadStart: (() -> Unit)?
    ): LongSparseArray<Drawable> {
        val iconDrawableList = LongSparseArray<Drawable>()
        val twitter = Twitter4JUtil.getTwitterInstance()
        // Destructuring takes the third and fourth components of TPAccount as the account id and
        // instance. Each account waits for its own icon before the next one starts, so total time
        // grows with the list.
        tpAccounts.forEach { (_, _, accountId, instance) ->
            // アイコン画像のロード
            var drawable: Drawable?
            drawable = loadTwitterAccountIconDrawableAsync(
                context = context,
                twitter = twitter,
                instance = instance,
                iconSizePx = iconSizePx,
                onDownloadStart = onDownloadStart
            )
            // A null here covers a non-Twitter instance, a user that could not be loaded, and a
            // failed or cancelled image request.
            if (drawable == null) {
                // fallback
                drawable = TPIcons.user.toDrawableWithBounds(context, iconSizePx)
            }
            val roundedDrawable = TPImageUtil.getRoundedDrawable(context, drawable, TPConfig.useRoundedThumbnail.value)
            // The map is keyed by the Long account id. If the list repeats an id, the later
            // account's icon replaces the earlier one.
            iconDrawableList.put(accountId.value, roundedDrawable)
        }
        return iconDrawableList
    }

    suspend fun loadTwitterAccountIconDrawablesWithRoundedAsync(
        context: Context,
        tpAccounts: List<TPAccount>,
        iconSize: IconSize,
        onDownloadStart: (() -> Unit)?
    ): LongSparseArray<Drawable> {
        // Converts IconSize to pixels once, so every account in the list is loaded at the same
        // size.
        return loadTwitterAccountIconDrawablesWithRoundedAsync(
            context = context,
            tpAccounts = tpAccounts,
            iconSizePx = iconSize.toPixel(context),
            onDownloadStart = onDownloadStart
        )
    }

    fun loadTwitterAccountUser(twitter: Twitter?, name: ScreenName?): User? {
        // check parameter
        if (twitter == null) return null
        if (name == null) return null

        // The Twitter cache name uses only the screen name with a "profile_" prefix. Mastodon
        // files use "mst_profile_", so the two never share a file.
        val fileName = "profile_${name}.json"
        val fileDataStore = AccountCacheFileDataStore(AccountId.DEFAULT)
        var jsonString = fileDataStore.loadAsString(fileName)

        // A TwitterException returns null before anything is written, so a failed lookup leaves no
        // cache file and is retried on the next call.
        if (jsonString == null) {
            // なければキャッシュファイル保存
            MyLog.w("no json file:$fileName")
            try {
                jsonString = TwitterObjectFactory.getRawJSON(twitter.showUser(name.screenName))!!
                fileDataStore.saveAsString(fileName, jsonString)
            } catch (e: TwitterException) {
                MyLog.e(e)
                return null
            }
        }

        // JSON からオブジェクトを生成
        var user: User? = null
        // Fresh and cached JSON go through the same parse. A cache file that fails to parse gives
        // null on every call, because this code only rewrites the file when none exists.
        try {
            user = TwitterObjectFactory.createUser(jsonString)
        } catch (e: TwitterException) {
            MyLog.e(e)
        }
        return user
    }
}
