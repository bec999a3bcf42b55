/*
 * Fetches the raw JSON of one tweet, direct message event or user profile, chosen by mType and
 * identified by mTargetId. For tweets and DM events the raw-data repository is checked first, and
 * the Twitter API is called only when nothing is stored; profiles always go to the API. dumpAsync
 * hands the work to FragmentCoroutineUtil with the fragment, and that util supplies the Twitter
 * instance that doInBackgroundWithInstanceFragment uses.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.db_api.RawDataRepository
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

@Suppress("DEPRECATION")
class JsonDumpForDebugUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetId: Long,
    private val mType: Type,
    private val rawDataRepository: RawDataRepository,
) {

    /**
     * Picks the kind of object mTargetId refers to, which decides both the repository loader and
     * the API call.
     */
    enum class Type {
        Tweet,
        Profile,
        DM_EVENT
    }


    private val logger = f.logger

    @Throws(TwitterException::class)
    fun doInBackgroundWithInstanceFragment(twitter: Twitter): String? {
        logger.i("json data not found[$mTargetId], try to reload...")

        // DB から取得
        when (mType) {
            // A stored hit returns from the whole function, so no network request is made.
            Type.DM_EVENT -> rawDataRepository.loadDMEventJson(mTargetId)?.let {
                logger.ii("load from DB[$mTargetId]")
                return it
            }
            Type.Tweet -> rawDataRepository.loadStatusJson(mTargetId)?.let {
                logger.ii("load from DB[$mTargetId]")
                return it
            }
            else -> {}
        }

        // 見つからなかったら通信を試みる

        logger.ii("load via API[$mTargetId][$mType]")

        val result = when(mType) {
            Type.DM_EVENT -> twitter.showDirectMessage(mTargetId)
            Type.Tweet -> twitter.showStatus(mTargetId)
            // Profile has no stored-JSON branch above, so it reaches this call every time.
            Type.Profile -> twitter.showUser(mTargetId)
            else -> return null
        }

        // Converts the fetched twitter4j object to raw JSON text through TwitterObjectFactory, not
        // by re-serialising the model fields.
        return TwitterObjectFactory.getRawJSON(result)
    }

    suspend fun dumpAsync(): String? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) {
            doInBackgroundWithInstanceFragment(it)
        }
    }
}
