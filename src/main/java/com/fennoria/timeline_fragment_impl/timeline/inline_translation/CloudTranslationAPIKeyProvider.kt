/*
 * Fetches a cloud translation API key for a provider type from a remote endpoint. It downloads an
 * encrypted response through the app's shared OkHttp client, decrypts it with a fixed key, and
 * returns the "key" field of the decrypted JSON. The call blocks, and the DeepL delegate runs it
 * inside a network context.
 */
package com.fennoria.timeline_fragment_impl.timeline.inline_translation

import android.content.Context
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.shared_core.CryptUtil
import com.fennoria.shared_core.asMainOkHttpClientProvider
import java.io.IOException
import jp.quasatro.util.TkUtil
import twitter4j.JSONObject

class CloudTranslationAPIKeyProvider {
    @Suppress("BlockingMethodInNonBlockingContext")
    fun requestApiKey(context: Context, type: CloudTranslationProviderType): String {
        // Only DeepL gets the "d" query; every other provider type, Google and All included, falls
        // back to "g".
        val url = when (type) {
            CloudTranslationProviderType.DeepL -> "https://api-keys.example/api/provide_cloud_translation_api_key.php?type=d"
            else -> "https://api-keys.example/api/provide_cloud_translation_api_key.php?type=g"
        }
        val okHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient
        // A null download becomes an IOException, so callers have a single failure path.
        val encryptedResponseJSONString = TkUtil.downloadStringWithRedirect(okHttpClient, url) ?: run {
            throw IOException("key download error")
        }
        val decryptedResponseJSONString = CryptUtil.decrypt(encryptedResponseJSONString, "DECRYPT_KEY_PLACEHOLDER")
        val jsonResponse = JSONObject(decryptedResponseJSONString)
        val key = jsonResponse.getString("key")
        return key
    }
}
