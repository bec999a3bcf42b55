/*
 * Opens a user's profile in an external plugin activity for a screen name. It loads the user on
 * the default account, first from a cached JSON file and otherwise from the API, which also
 * refreshes the cache. It then builds an explicit intent aimed at the given resolved activity,
 * carrying user and owner extras. The load block's result flows into the completion block, which
 * sends the intent or shows a failure toast.
 */
package com.fennoria.main.presenter

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.widget.Toast

import com.fennoria.FennoRia
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.main.R
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.ProfileUtil

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.launch

import twitter4j.TwitterObjectFactory
import twitter4j.User

/**
 * 「Twiccaでユーザ表示」ボタン
 */
class ShowTwiccaUserActionPluginPresenter(val tp: FennoRia) {
    private val logger = MyLogger("")

    /**
     * Returns at once; the work runs in a coroutine launched on tp. `ri` must resolve to an
     * activity, since only its activityInfo is read.
     */
    fun show(ri: ResolveInfo, screenName: ScreenName) {
        val context = tp
        logger.dd("start")
        tp.launch {
            // The first lambda fetches the user and gets a Twitter instance for AccountId.DEFAULT.
            // The second lambda receives that result and the context, and must handle a null user.
            TPCoroutineUtil.runWithTwitterInstance(
                context,
                logger,
                AccountId.DEFAULT,
                null,
                false,
                { twitter ->
                    // ユーザ情報取得
                    logger.dd("start[$screenName]")
                    // The cache file name comes only from the screen name, so each screen name has
                    // one cached profile under the default account.
                    val filename = CoreProfileUtil.makeTwitterProfileJsonFilename(screenName)

                    // ローカルファイルを読んで取得：失敗しても処理継続のため try-catch する
                    val accountCacheFileDataStore = AccountCacheFileDataStore(AccountId.DEFAULT, filename)
                    val savedJson = accountCacheFileDataStore.loadAsString()
                    if (savedJson != null) {
                        logger.dd("local file loaded[$filename]")
                        try {
                            // If the cached JSON fails to parse, the error is logged and control
                            // falls through to the API fetch instead of aborting.
                            val user = TwitterObjectFactory.createUser(savedJson)
                            logger.dd("user found[${user.id}]")
                            // ユーザ取得完了
                            return@runWithTwitterInstance user
                        } catch (e: Throwable) {
                            logger.e(e)
                        }
                    }

                    // API 経由で取得
                    logger.dd("load from API[$screenName]")
                    // Runs only on a cache miss or a bad cache. The raw JSON of the fetched user
                    // is saved so the next call for this screen name is served locally.
                    val user: User = twitter.showUser(screenName.rawValue)
                    val rawJSON = TwitterObjectFactory.getRawJSON(user)
                    accountCacheFileDataStore.saveAsString(rawJSON)
                    user
                },
                { user, context ->
                    // ユーザ情報取得完了後処理
                    if (user == null) {
                        logger.ee("user is null")
                        // The failure toast is shown and no intent is sent.
                        Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                        return@runWithTwitterInstance
                    }
                    logger.dd("result: [${user.screenName}]")

                    // ユーザ情報から Twicca の ACTION_SHOW_USER を起動
                    val intent = Intent("jp.r246.twicca.ACTION_SHOW_USER")

                    // パッケージ名（コンポーネント）を指定
                    val activityInfo = ri.activityInfo
                    // An explicit component means only the resolved activity can receive the
                    // intent, even if other apps handle the same action.
                    intent.component = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)

                    // カテゴリ：自分なら OWNER、自分以外なら USER
                    val authAccountScreenName = tp.accountProvider.mainAccountScreenName?.rawValue
                    val authAccountId = tp.accountProvider.mainAccountId
                    // The comparison is exact string equality. For example, main account "alice"
                    // and user "alice" gives OWNER, while "Alice" against "alice", or no main
                    // account, gives USER.
                    val category = if (authAccountScreenName != null && authAccountScreenName == user.screenName) {
                        "jp.r246.twicca.category.OWNER"
                    } else {
                        "jp.r246.twicca.category.USER"
                    }
                    intent.addCategory(category)

                    // Userを指定
                    intent.putExtra(Intent.EXTRA_TEXT, user.screenName)
                    intent.putExtra("name", user.name)
                    intent.putExtra("id", user.id.toString())
                    intent.putExtra("location", user.location)
                    // The url extra is omitted entirely when the user has no URL entity.
                    if (user.urlEntity != null) {
                        intent.putExtra("url", user.urlEntity.expandedURL)
                    }
                    intent.putExtra("description", ProfileUtil.getDescriptionWithExpandedUrls(user))
                    intent.putExtra("profile_image_url", user.profileImageURLHttps)

                    // サイズ別のプロフィール画像URLを設定
                    intent.putExtra("profile_image_url_mini", user.miniProfileImageURLHttps)
                    // The normal size reuses the same URL as profile_image_url.
                    intent.putExtra("profile_image_url_normal", user.profileImageURLHttps)
                    intent.putExtra("profile_image_url_bigger", user.biggerProfileImageURLHttps)

                    // Ownerを指定
                    intent.putExtra("owner_screen_name", authAccountScreenName)
                    intent.putExtra("owner_name", authAccountScreenName)
                    intent.putExtra("owner_id", authAccountId.toString())
                    // Only the owner's screen name and id are filled in; the remaining owner
                    // fields are sent as empty strings.
                    intent.putExtra("owner_location", "")
                    intent.putExtra("owner_url", "")
                    intent.putExtra("owner_description", "")
                    intent.putExtra("owner_profile_image_url", "")
                    intent.putExtra("owner_profile_image_url_mini", "")
                    intent.putExtra("owner_profile_image_url_normal", "")
                    intent.putExtra("owner_profile_image_url_bigger", "")

                    // Sent only after every extra and the category are set.
                    tp.startActivity(intent)
                }
            )
        }
    }
}
