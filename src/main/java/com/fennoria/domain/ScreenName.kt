/*
 * Wraps a screen name string as a value type whose equality, hash and text all come from rawValue,
 * and pairs it with an InstanceName to build a ScreenNameWIN.
 */
package com.fennoria.domain

/**
 * 画面名
 */
class ScreenName(val rawValue: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenName) return false

        if (rawValue != other.rawValue) return false

        return true
    }

    val screenName: String
        get() = rawValue

    val withTwitterInstance: ScreenNameWIN
        get() = withInstance(InstanceName.twitter)


    override fun hashCode(): Int {
        return rawValue.hashCode()
    }

    override fun toString(): String {
        return rawValue
    }

    fun withInstance(instanceName: InstanceName): ScreenNameWIN {
        return ScreenNameWIN(this, instanceName)
    }
}
