/*
 * Routes a tap on a post's media link to the right screen: the movie player, the image viewer, an
 * internal browser, the official app, a tweet view or an external browser. The public entry points
 * first turn a post into a list of render media entities and a matching list of video entities.
 * They then either play a video they already know about, or pass the URL to checkMediaUrlAndOpen.
 * That method asks MediaUrlDispatcher, inside a coroutine, to classify the URL, and
 * openMediaByCheckResult acts on the returned MediaUrlType. openTweetOrExternalBrowser is the last
 * fallback, used when the URL is not an image or the result asks for a browser.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.app.Activity
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.AppCache
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstStatusListData
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.shared_core.util.getId
import com.fennoria.timeline_fragment_api.MediaUrlPresenter
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkBrowserUtil
import kotlinx.coroutines.launch
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.Status
import twitter4j.EntitySupport

class MediaUrlPresenterImpl(
    private val mediaUrlDispatcher: MediaUrlDispatcher
) : MediaUrlPresenter {
    /**
     * Shared logger for every method here, including log lines from inside the coroutine in
     * checkMediaUrlAndOpen.
     */
    private val logger = mediaUrlDispatcher.getLogger

    private fun checkMediaUrlAndOpen(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        mediaUrl: String,
        mediaEntities: List<RenderMediaEntity>?,
        videoEntities: List<RenderVideoEntity?>?
    ) {
        // lifecycleScope ties the check to the activity, so the coroutine is cancelled if the
        // activity is destroyed before the dispatcher answers.
        activity.lifecycleScope.launch {
            logger.dd("動画判定開始[$mediaUrl]")
            // A null check result ends the coroutine quietly, with no toast and no fallback.
            val result = mediaUrlDispatcher.checkMediaUrlAsync(activity, mediaUrl) ?: return@launch
            openMediaByCheckResult(activity, fragment, result, mediaEntities, videoEntities)
        }
    }

    /**
     * Gives back a pair of lists in matching order. Both are null when there is no EntitySupport.
     */
    private fun convertToRenderEntities(entitySupport: EntitySupport?): Pair<List<RenderMediaEntity>?, List<RenderVideoEntity?>?> {
        if (entitySupport == null) {
            return Pair(null, null)
        }
        val renderMediaEntities = mediaUrlDispatcher.getRenderMediaEntities(entitySupport)
        val renderVideoEntities = convertToVideoEntities(entitySupport, renderMediaEntities)
        return Pair(renderMediaEntities, renderVideoEntities)
    }

    /**
     * The result has one slot for each media entity. VIDEO and ANIMATED_GIF entries get a video
     * entity, and every other type gets null. For example, [photo, video] gives [null,
     * entityForVideo]. openMedia relies on this positional match.
     */
    private fun convertToVideoEntities(
        entitySupport: EntitySupport,
        renderMediaEntities: List<RenderMediaEntity>
    ): List<RenderVideoEntity?> {
        // Extra media stored in AppCache under this post's id are passed to the dispatcher along
        // with the post's own media entities.
        val mediaOfStatus = AppCache.getComplementedMedias(entitySupport.getId())
        return renderMediaEntities.map {
            when (it.type) {
                RenderMediaEntity.Type.VIDEO,
                RenderMediaEntity.Type.ANIMATED_GIF -> {
                    mediaUrlDispatcher.getRenderVideoEntity(it.url, entitySupport.mediaEntities, mediaOfStatus)
                }
                else -> null
            }
        }
    }

    private fun openImageViewer(
        activity: Activity?,
        url: String,
        mediaEntities: List<RenderMediaEntity>,
        videoEntities: List<RenderVideoEntity?>
    ): Boolean {
        // Returning false here makes openImageViewerOrExternalBrowser fall back to the tweet or
        // browser path.
        if (!mediaUrlDispatcher.isMediaUrl(url)) {
            logger.ww("url is not an image url[$url]")
            return false
        }
        activity ?: return false
        val urls = mediaEntities.map { it.url }
        // The viewer starts at this position. If the URL is not in the list, indexOfFirst returns
        // -1, and that value is passed on as it is.
        val index = mediaEntities.indexOfFirst { it.url == url }
        logger.dd("urls[${urls.joinToString()}], index[$index]")
        activity.startActivity(
            activity.asMainActivityProvider().activityProvider.createImageViewerActivityIntent(
                activity,
                ImageViewerMediaParam(
                    urls.toTypedArray(),
                    url,
                    index,
                    false,
                    mediaEntities,
                    videoEntities
                )
            )
        )
        return true
    }

    private fun openImageViewerOrExternalBrowser(
        activity: Activity,
        fragment: PagerFragmentImpl?,
        url: String,
        mediaEntities: List<RenderMediaEntity>,
        videoEntities: List<RenderVideoEntity?>
    ) {
        // The fallback runs only when openImageViewer returns false, which happens for a non-media
        // URL or a null activity.
        if (!openImageViewer(activity, url, mediaEntities, videoEntities)) {
            openTweetOrExternalBrowser(
                activity,
                fragment,
                url
            )
        }
    }

    // 画像/動画/未知のURL
    private fun openMediaInActivity(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        entitySupport: EntitySupport,
        url: String
    ) {
        // Runs first, before any asynchronous check. If the URL matches a known video or animated
        // GIF of the post, the player opens at once with its highest-bitrate variant.
        val mediaOfStatus = AppCache.getComplementedMedias(entitySupport.getId())
        val renderVideoEntity =
            mediaUrlDispatcher.getRenderVideoEntity(url, entitySupport.mediaEntities, mediaOfStatus)
        if (renderVideoEntity != null) {
            logger.dd("Mediaとしてメニュー登録してたけど Entities or medias にも存在するので animated_gif/video の判定をする[$url]")
            openMoviePlayer(
                activity,
                renderVideoEntity.expandedURL,
                renderVideoEntity.maxBitrateVariant?.url,
                null
            )
            return
        }
        // There is no known video for this URL, so the full parallel lists are built and the
        // dispatcher decides what the URL is.
        val (renderMediaEntities, videoEntities) = convertToRenderEntities(entitySupport)
        checkMediaUrlAndOpen(activity, fragment, url, renderMediaEntities, videoEntities)
    }

    private fun openMastodonMediaInActivity(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        url: String,
        mediaEntities: List<RenderMediaEntity>,
        mediaAttachments: List<MediaAttachment>
    ) {
        // Mastodon media pass an empty video list. It is still non-null, so an IMAGE or UNKNOWN
        // result can still reach the image viewer.
        checkMediaUrlAndOpen(activity, fragment, url, mediaEntities, emptyList())
    }

    private fun openMediaByCheckResult(
        activity: Activity,
        fragment: PagerFragmentImpl?,
        result: MediaUrlCheckResult,
        mediaEntities: List<RenderMediaEntity>?,
        videoEntities: List<RenderVideoEntity?>?
    ) {
        val movieHtml = result.movieHtml
        val movieUrlWithType = result.movieUrlWithType
        val movieUrl = movieUrlWithType.movieUrl
        logger.dd("[" + result.url + "], movieUrl[" + movieUrl + "], result[" + movieUrlWithType + "]")

        // Every MediaUrlType has its own branch. ANIMATED_GIF_OR_VIDEO only logs an error and
        // opens nothing.
        when (movieUrlWithType.urlType) {
            MediaUrlType.EX_BROWSER -> {
                openTweetOrExternalBrowser(activity, fragment, movieUrl)
            }
            // Without a movie URL, the original link goes to the official app or a browser. With
            // one, it plays in the internal player.
            MediaUrlType.OFFICIAL_OLD_GIF -> {
                if (movieUrl == null) {
                    OfficialAppUtil.openOfficialAppOrExternalBrowser(activity, result.url)
                } else {
                    openMoviePlayer(activity, result.url, movieUrl, movieHtml)
                }
            }
            MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                openMoviePlayer(activity, result.url, movieUrl, movieHtml)
            }
            MediaUrlType.IMAGE,
            MediaUrlType.MOVIE_INTERNAL_BROWSER,
            MediaUrlType.UNKNOWN -> {
                // A movie URL found for an image-like or unknown result opens the internal classic
                // browser. It gets both that URL and the original link.
                if (movieUrl != null) {
                    showInternalClassicBrowser(activity, movieUrl, result.url)
                } else {
                    // 画像ビューア→外部ブラウザ
                    if (mediaEntities != null && videoEntities != null) {
                        openImageViewerOrExternalBrowser(
                            activity,
                            fragment,
                            result.url,
                            mediaEntities,
                            videoEntities
                        )
                    } else {
                        // Reached only when one of the entity lists is null. openImageViewer needs
                        // both lists.
                        Toast.makeText(activity, "cannot get url", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            MediaUrlType.ANIMATED_GIF_OR_VIDEO -> {
                logger.ee("no actions")
            }
        }
    }

    private fun showInternalClassicBrowser(activity: Activity, movieUrl: String, url: String) {
        activity.startActivity(activity.asMainActivityProvider().activityProvider.createInternalClassicBrowserIntent(activity, movieUrl, url))
    }

    // 画像/動画/未知のURL
    override fun openMedia(
        activity: ComponentActivity,
        mediaUrl: String,
        mediaEntities: List<RenderMediaEntity>,
        videoEntities: List<RenderVideoEntity?>
    ) {
        // Finds where the tapped URL sits in the media list. That position is then used to read
        // the video list. For example, URLs [a, b] with mediaUrl b give index 1, which reads
        // videoEntities[1].
        val index = mediaEntities.indexOfFirst { it.url == mediaUrl }
        // An unknown URL throws IllegalStateException through error(), instead of opening
        // anything.
        if (index == -1) {
            error("media url not found[$mediaUrl]")
        }
        logger.dd("index[$index]")
        val videoEntity = videoEntities[index]
        logger.dd("videoEntity: $videoEntity")
        if (videoEntity != null) {
            // 動画プレイヤーを使って動画を再生する
            logger.dd("動画データが存在するので動画プレイヤーで再生する[$mediaUrl]")
            openMoviePlayer(
                activity,
                videoEntity.expandedURL,
                videoEntity.maxBitrateVariant?.url,
                null
            )
        } else {
            // There is no video entity at that position, so the URL is classified asynchronously.
            // No fragment is passed, so any browser fallback goes through TkBrowserUtil.
            checkMediaUrlAndOpen(activity, null, mediaUrl, mediaEntities, videoEntities)
        }
    }

    // 画像/動画/未知のURL
    fun openMedia(fragment: PagerFragmentImpl, entitySupport: EntitySupport, mediaUrl: String) {
        // 引数チェック
        val activity = fragment.activity
            ?: return

        // Only runs when the fragment is still attached to an activity. Otherwise the earlier
        // return drops the tap.
        openMediaInActivity(activity, fragment, entitySupport, mediaUrl)
    }


    fun openMediaForMastodon(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        status: Status,
        mediaIndex: Int
    ) {
        // メディア判定
        val mediaEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(status)
        // An index past the end of the status's media is ignored without any message.
        if (mediaIndex < mediaEntities.size) {
            val mediaEntity = mediaEntities[mediaIndex]
            logger.dd("index[$mediaIndex], target[$mediaEntity]")
            openMastodonMediaInActivity(
                activity,
                fragment,
                mediaEntity.url,
                mediaEntities,
                status.mediaAttachments
            )
        }
    }

    /**
     * Interface entry point. It has no fragment, so tweet and TwitLonger handling in
     * openTweetOrExternalBrowser is skipped.
     */
    override fun openMediaOfListData(activity: ComponentActivity, data: ListData, mediaIndexToOpen: Int) {
        openMediaOfListData(activity, null, data, mediaIndexToOpen)
    }

    fun openMediaOfListData(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        data: ListData,
        mediaIndex: Int
    ) {
        // メディアを開く - Entity要り
        val target = FragmentUtil.getEntitySupportFromListData(data)
        // Posts that expose an EntitySupport take the entity path. Otherwise only Mastodon
        // statuses are handled, and every other ListData type does nothing.
        if (target != null) {
            val mediaEntities = mediaUrlDispatcher.getRenderMediaEntities(target)
            if (mediaIndex < mediaEntities.size) {
                val mediaEntity = mediaEntities[mediaIndex]
                logger.dd("index[" + mediaIndex + "], url[" + mediaEntity.url + "]")
                openMediaInActivity(activity, fragment, target, mediaEntity.url)
            }
        } else {
            logger.dd("EntitySupport 以外: type[" + data.type + "], index[" + mediaIndex + "]")
            if (data.type == ListData.Type.MST_STATUS) {
                // A Mastodon item with a null status is ignored.
                val status = data.castAs(MstStatusListData::class.java).status
                if (status != null) {
                    openMediaForMastodon(activity, fragment, status, mediaIndex)
                }
            }
        }
    }

    override fun openMoviePlayer(activity: Activity?, url: String, movieUrl: String?, movieHtml: String?) {
        // A missing movie URL shows a toast when there is an activity, and otherwise does nothing.
        if (movieUrl == null) {
            if (activity != null) {
                Toast.makeText(activity, "Cannot get Movie URL", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // The title starts as an empty string and only changes when the HTML has a title match.
        // This is why the later title!! cannot see null.
        var title: String? = ""
        movieHtml?.let {
            // The lazy group captures the text between <title> and the next '<'. For example,
            // "<title>A &amp; B</title>" captures "A &amp; B", which is then passed to
            // unescapeHtmlSpecialChars.
            title = StringUtil.extractMatchString("<title>(.*?)<", movieHtml, null)?.let {
                StringUtil.unescapeHtmlSpecialChars(it)
            } ?: title
            logger.d("title[$title]")
        }

        // Title extraction and logging still run when the activity is null. Only the launch of the
        // player is skipped.
        activity ?: return

        val activityProvider = activity.asMainActivityProvider().activityProvider
        activity.startActivity(
            activityProvider.createMoviePlayerActivityIntent(
                activity,
                url,
                movieUrl,
                title!!
            )
        )
    }

    companion object {
        /**
         * With a fragment, a status URL opens the tweet in the app, unless the view model reports
         * a restricted search edition or user timeline. A tl.gd link opens the TwitLonger view,
         * and anything else goes to the activity's external browser. Without a fragment, the URL
         * always goes to TkBrowserUtil.
         */
        fun openTweetOrExternalBrowser(activity: Activity, fragment: PagerFragmentImpl?, url: String?) {
            if (fragment != null) {
                // If the fragment has no fennoRiaActivity, the call returns without opening
                // anything. It does not fall back to TkBrowserUtil.
                val fennoRiaActivity = fragment.fennoRiaActivity ?: return
                val tweetId = TwitterUrlUtil.extractStatusIdFromStatusUrl(url)
                // The extracted id is a string converted with toLong. The tweet opens under the
                // fragment's tab account.
                if (tweetId != null && !fennoRiaActivity.viewModel.isSearchEditionOrUserTimelineRestricted()) {
                    // ★ツイート表示
                    fennoRiaActivity.startActivity(fennoRiaActivity.activityProvider.createMainActivityIntentForTweet(fennoRiaActivity, fragment.tabAccountId, tweetId.toLong()))
                    return
                }
                // Any http or https tl.gd URL with a non-empty path segment counts as TwitLonger.
                if (StringUtil.extractMatchString("https?://tl.gd/([^/]+)", url, null) != null) {
                    // TwitLonger
                    fragment.showTwitLongerStatus(url)
                    return
                }
                fennoRiaActivity.openExternalBrowser(url)
            } else {
                // ★外部ブラウザで開く
                TkBrowserUtil.openExternalBrowser(activity, url)
            }
        }

    }

}
