/*
 * Looks up the post behind a tl.gd short link and shows its author, text and time in a dialog.
 * While a progress dialog is showing, the fetch runs on a background dispatcher. Any null result
 * sends the user to the external browser action instead. Each path ends in exactly one of the two
 * callbacks passed to the constructor: the browser action or the finish action.
 */
package com.fennoria.main_usecase_impl.usecase

import android.app.AlertDialog
import android.content.Context
import com.fennoria.core.util.TwitLongerUtil
import com.fennoria.main_usecase_impl.R
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class ShowTwitLongerUrlDialogUseCase(
    private val mContext: Context,
    private val lifecycleScope: CoroutineScope,
    private val mUrl: String?,
    private val mOpenExternalBrowserAction: () -> Unit,
    private val mOnFinishAction: () -> Unit
) {
    fun start() {
        lifecycleScope.launch {

            val result = CoroutineUtil.progressDialog<TwitLongerUtil.TwitLongerResponse?>(mContext, "Loading...") {
                withContext(Dispatchers.Default) {
                    val postId = StringUtil.extractMatchString("https?://tl.gd/([^/]+)", mUrl, null)
                        ?: return@withContext null

                    val requestBuilder = Request.Builder()
                        .url(System.getProperty("twitlonger.baseURL", "https://api.twitlonger.com") + "/2/posts/$postId")
                        .get()
                        .addHeader("X-API-KEY", "YOUR_TWITLONGER_API_KEY")

                    TwitLongerUtil.getTwitLongerRequest(
                        mContext.asMainOkHttpClientProvider().provideOkHttpClient.newCall(
                            requestBuilder.build()
                        )
                    )
                }
            }
            // Null here covers both a link that did not match and a null result from the request
            // helper.
            if (result == null) {
                mOpenExternalBrowserAction()
            } else {
                showTwitLongerResponse(result)
            }
        }
    }

    /**
     * Both OK and cancelling the dialog run the finish action. The browser button runs only the
     * browser action, not the finish action.
     */
    private fun showTwitLongerResponse(response: TwitLongerUtil.TwitLongerResponse) {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("@" + response.screenName)
        builder.setMessage(response.content + "\n\n" + response.postTime)
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            mOnFinishAction()
        }
        builder.setNegativeButton(R.string.browser_open_browser_button) { _, _ ->
            mOpenExternalBrowserAction()
        }
        builder.setOnCancelListener {
            mOnFinishAction()
        }
        builder.create().show()
    }

}
