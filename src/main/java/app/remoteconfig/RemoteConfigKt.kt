package app.remoteconfig

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/**
 * The receiver is never used; every read calls FirebaseRemoteConfig.getInstance() again.
 */
val Firebase.remoteConfig: FirebaseRemoteConfig get() = FirebaseRemoteConfig.getInstance()

// Applies the given block to a fresh settings builder and returns the built settings.
fun remoteConfigSettings(
    init: FirebaseRemoteConfigSettings.Builder.() -> Unit,
): FirebaseRemoteConfigSettings {
    val builder = FirebaseRemoteConfigSettings.Builder()
    builder.init()
    return builder.build()
}
