package app.remoteconfig

import v7.a_2
import x7.g_2
import x7.l_2

/**
 * The receiver is never used; every read calls g_2.k() again.
 */
val a_2.remoteConfig: g_2 get() = g_2.k()

// Applies the given block to a fresh settings builder and returns the built settings.
fun remoteConfigSettings(
    init: l_2.b_2.() -> Unit,
): l_2 {
    val builder = l_2.b_2()
    builder.init()
    return builder.c()
}
