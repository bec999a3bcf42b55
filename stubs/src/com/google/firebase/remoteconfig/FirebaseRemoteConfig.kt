// Stand-in for the Firebase Remote Config library, which is not served here: only the members this
// program calls. A plain local object: it fetches nothing over the network.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {

    /**
     * Nothing is fetched, so every key has the library's default for a missing boolean: false.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getBoolean(key: String): Boolean = false

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
