/*
 * Gets a Mastodon app client id and secret for a server, reusing a registration stored in shared
 * preferences or registering a new app on that server. Stored registrations are kept as one JSON
 * object under the "MastodonClients" key, mapping each instance name to an object with "id" and
 * "secret". The public lookup loads that map and returns a match if one exists. Otherwise it calls
 * the server's app-creation API, appends the result and rewrites the whole map. Reading and
 * writing are private, so only the lookup changes the stored map.
 */
package com.fennoria.login_mastodon.ui

import android.content.Context

import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.util.PrefUtil
import com.fennoria.mst_core.MstConstants
import com.fennoria.mst_core.MstInstanceInfo
import com.fennoria.mst_core.MstUtil
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import mastodon4j.MastodonClient
import mastodon4j.api.Scope
import mastodon4j.api.entity.auth.AppRegistration
import mastodon4j.api.exception.Mastodon4jRequestException
import mastodon4j.api.method.Apps

import org.json.JSONException
import org.json.JSONObject

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object MstInstanceUtil : KoinComponent {
    private val flavorConstants: FlavorConstants by inject()

    // インスタンス一覧をPreferencesから取得
    private fun loadInstancesFromPreferences(): ArrayList<MstInstanceInfo> {
        val sp = PrefUtil.getSharedPreferences()
        val prefKey = "MastodonClients"
        // A missing key and unparseable JSON both yield an empty list. The lookup then registers
        // again, and its save replaces the broken value.
        val instancesString = sp.getString(prefKey, null) ?: return arrayListOf()
        val instancesJsonObj: JSONObject = try {
            JSONObject(instancesString)
        } catch (e: JSONException) {
            MyLog.ee(e)
            return arrayListOf()
        }

        val instances = arrayListOf<MstInstanceInfo>()
        // Each entry is parsed in its own try, so a non-object value skips only that instance.
        // Skipped entries are lost at the next save, because the save writes only this list.
        for (key in instancesJsonObj.keys()) {
            try {
                val instanceDataJsonObj = instancesJsonObj.getJSONObject(key)
                val e = MstInstanceInfo()
                e.instanceName = key
                e.clientId = instanceDataJsonObj.optString("id", "")
                e.clientSecret = instanceDataJsonObj.optString("secret", "")
                // Entries with an empty id or secret are dropped here, so every returned entry has
                // both values.
                if ((e.clientId ?: "").isNotEmpty() && (e.clientSecret ?: "").isNotEmpty()) {
                    instances.add(e)
                }
            } catch (e: JSONException) {
                MyLog.ee(e)
            }
        }
        return instances
    }

    // Preferencesに保存
    private fun saveInstancesToPreferences(instances: ArrayList<MstInstanceInfo>) {
        val instancesJsonObj = JSONObject()

        instances.forEach {
            // The first three components are used as the JSON key, the id and the secret.
            val (instanceNameKey, clientId, clientSecret) = it
            try {
                val instanceDataJsonObj = JSONObject()
                instanceDataJsonObj.put("id", clientId)
                instanceDataJsonObj.put("secret", clientSecret)
                instancesJsonObj.put(instanceNameKey, instanceDataJsonObj)
            } catch (e: JSONException) {
                MyLog.ee(e)
            }
        }

        val sp = PrefUtil.getSharedPreferences()
        val editor = sp.edit()
        val prefKey = "MastodonClients"
        // The whole map is rewritten each time, not merged with what is stored.
        editor.putString(prefKey, instancesJsonObj.toString())
        editor.apply()
    }

    fun clearInstances() {
        TPConfig.clearMastodonClientsCache()
    }

    // Preferencesからclient_idとclinet_secretを読み込む
    @Throws(Mastodon4jRequestException::class)
    fun loadClientIdSecretFromPreferencesOrRegister(context: Context, instanceName: String): MstInstanceInfo? {
        // The map is reloaded on every call, so no cached state is kept between lookups.
        val instances = loadInstancesFromPreferences()
        MyLog.dd("instances in preferences: " + instances.size)


        // インスタンス一覧からCLIENT_ID/SECRETを探す
        var clientIdSecretFound: MstInstanceInfo? = null
        // No early exit, so if a name appears twice the last match wins.
        instances.forEach {
            if (it.instanceName == instanceName) {
                clientIdSecretFound = it
            }
        }

        // Loaded entries always have a non-empty id and secret, so any name match returns here
        // without a network call.
        if (clientIdSecretFound != null && clientIdSecretFound!!.clientId != null && clientIdSecretFound!!.clientSecret != null) {
            // 登録済みなので返す
            return clientIdSecretFound
        }

        // 登録

        // アプリをインスタンスに登録
        val client = MastodonClient.Builder(instanceName, MstConstants.sOkHttpClientBuilder, MstConstants.sGson)
                .build()

        val appsMethod = Apps(client)

        val clientName = flavorConstants.getMastodonAppName()
        val redirectUris = flavorConstants.getMastodonCallbackUrl()

        MyLog.dd("start app registration[$instanceName], clientName[$clientName], callbackUrl[$redirectUris]")

        val clientData: AppRegistration
        try {
            MyLog.dd(" createApp start: clientName[$clientName]")
            clientData = appsMethod.createApp(StringUtil.urlEncodeNN(clientName), redirectUris, Scope(Scope.Name.ALL), "https://mastodon-client.example").execute()
            MyLog.dd(" createApp done")
        } catch (e: Mastodon4jRequestException) {
            MstUtil.ee(e)
            // The exception is rethrown after logging, and nothing is saved, so the next call
            // tries the registration again.
            throw e
        }

        val clientId = clientData.clientId
        val clientSecret = clientData.clientSecret

        val clientIdSecret = MstInstanceInfo()
        clientIdSecret.instanceName = instanceName
        clientIdSecret.clientId = clientId
        clientIdSecret.clientSecret = clientSecret
        // The new entry is added to the previously loaded list, so the save below keeps all
        // earlier registrations.
        instances.add(clientIdSecret)

        saveInstancesToPreferences(instances)

        MyLog.ii("registration saved[$instanceName][$clientId]")

        return clientIdSecret
    }

}
