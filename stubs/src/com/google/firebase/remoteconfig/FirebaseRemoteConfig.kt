// Stand-in for the Firebase Remote Config library, which is not served here: only the members this
// program calls. A plain local object: it fetches nothing over the network.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
