/*
 * Checks MediaUrlDispatcherImpl on fixed URLs, without any network. isMediaUrl and isYoutubeUrl
 * classify a URL, getActualMediaUrl rewrites it to the image to load at thumbnail or full size,
 * getMediaUrlType_NonBlocking classifies how it opens, and checkMediaUrlAsync also returns the
 * movie URL, if there is one.
 */
package com.fennoria.mediaurldispatcher_impl

import com.fennoria.mediaurldispatcher_api.MediaUrlType
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that tell, from a URL alone, what it shows, where its image is and how it opens. */
@RunWith(RobolectricTestRunner::class)
class MediaUrlRulesTest {
    /**
     * Passed to getActualMediaUrl and checkMediaUrlAsync.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val dispatcher = MediaUrlDispatcherImpl(MyLogger(""))

    /**
     * The id contains an underscore and a dash, so the rewrite must keep them.
     */
    private val photo = "https://pbs.twimg.com/media/GAbc_12-x.jpg"
    private val youtube = "https://youtu.be/dQw4w9WgXcQ"
    private val gifThumb = "https://pbs.twimg.com/tweet_video_thumb/GAbcGif.jpg"

    @Test
    fun mediaUrlsAreToldApartAndRewrittenToTheirImages() {
        // which URLs have an image
        listOf(photo, "https://pbs.twimg.com/media/GAbc?format=png&name=large", "http://example.com/a/b.PNG?x=1",
            youtube, "https://www.youtube.com/watch?feature=share&v=dQw4w9WgXcQ", "https://www.nicovideo.jp/watch/sm9",
            "https://twitpic.com/abc12", "https://gyazo.com/0a1b").forEach { assertTrue(it, dispatcher.isMediaUrl(it)) }
        // null is accepted and is not media. Neither is a bare "png" path segment without a dot,
        // nor a tweet's page.
        listOf(null, "https://example.com/page", "https://example.com/png", "https://twitter.com/bob/status/1").forEach {
            assertFalse("$it", dispatcher.isMediaUrl(it))
        }
        assertTrue(dispatcher.isYoutubeUrl(youtube))
        assertFalse(dispatcher.isYoutubeUrl("https://example.com/watch?v=dQw4w9WgXcQ"))

        // the image behind each URL, small (thumbnail) and large
        fun actual(url: String, small: Boolean) = dispatcher.getActualMediaUrl(url, small, context).actualUrl
        // Worked case: the ".jpg" suffix becomes format=jpg on the id without it, and a small
        // request adds name=small.
        assertEquals("https://pbs.twimg.com/media/GAbc_12-x?format=jpg&name=small", actual(photo, true))
        // The ":large" suffix is dropped, and a full-size request asks for name=orig.
        assertEquals("https://pbs.twimg.com/media/GAbc_12-x?format=jpg&name=orig", actual("$photo:large", false))
        // When the URL already uses the query form, a full-size request changes name=large to
        // orig.
        assertEquals("https://pbs.twimg.com/media/GAbc?format=png&name=orig", actual("https://pbs.twimg.com/media/GAbc?format=png&name=large", false))
        assertEquals("https://i.ytimg.com/vi/dQw4w9WgXcQ/mqdefault.jpg", actual(youtube, true))
        assertEquals("https://twitpic.com/show/full/abc12", actual("https://twitpic.com/abc12", false))
        assertEquals("https://i.gyazo.com/0a1b.png", actual("https://gyazo.com/0a1b", true))
        // A plain image link is returned as it is, with its query and its upper-case extension.
        assertEquals("http://example.com/a/b.PNG?x=1", actual("http://example.com/a/b.PNG?x=1", true))
        // A URL with no image gives a null actualUrl.
        assertNull(actual("https://example.com/page", true))

        // how each opens: images go to the viewer (no movie URL), movie sites to a browser, the
        // GIF of a tweet to the player with its mp4, a movie file to the player
        assertEquals(MediaUrlType.UNKNOWN, dispatcher.getMediaUrlType_NonBlocking(photo))
        assertEquals(MediaUrlType.EX_BROWSER, dispatcher.getMediaUrlType_NonBlocking(youtube))
        assertEquals(MediaUrlType.MOVIE_INTERNAL_BROWSER, dispatcher.getMediaUrlType_NonBlocking("https://nico.ms/sm9"))
        assertEquals(MediaUrlType.OFFICIAL_OLD_GIF, dispatcher.getMediaUrlType_NonBlocking(gifThumb))
        // checkMediaUrlAsync is called inside runBlocking, so each result is there before its
        // assertions.
        runBlocking {
            val image = dispatcher.checkMediaUrlAsync(context, photo)!!.movieUrlWithType
            assertEquals(MediaUrlType.IMAGE, image.urlType)
            assertNull(image.movieUrl)
            val gif = dispatcher.checkMediaUrlAsync(context, gifThumb)!!.movieUrlWithType
            assertEquals(MediaUrlType.OFFICIAL_OLD_GIF, gif.urlType)
            // The GIF thumbnail maps to the mp4 of the same name under
            // video.twimg.com/tweet_video.
            assertEquals("https://video.twimg.com/tweet_video/GAbcGif.mp4", gif.movieUrl)
            val movie = dispatcher.checkMediaUrlAsync(context, "https://example.com/v/clip.mp4?tag=12")!!.movieUrlWithType
            assertEquals(MediaUrlType.MOVIE_INTERNAL_PLAYER, movie.urlType)
            // A link to an mp4 file opens in the internal player, with its query kept.
            assertEquals("https://example.com/v/clip.mp4?tag=12", movie.movieUrl)
        }
    }
}
