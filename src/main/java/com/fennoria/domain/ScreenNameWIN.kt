/*
 * Pairs a ScreenName with an InstanceName, and two values are equal only when both parts match.
 * toString and stripTwitterInstance render the pair as account text.
 */
package com.fennoria.domain

/**
 * 画面名＋インスタンス名
 */
class ScreenNameWIN(val screenName: ScreenName, val instanceName: InstanceName) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenNameWIN) return false

        if (screenName != other.screenName) return false
        if (instanceName != other.instanceName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = screenName.hashCode()
        result = 31 * result + instanceName.hashCode()
        return result
    }

    override fun toString(): String {
        return toAcct
    }

    companion object {
        fun of(screenName: String, instanceName: String): ScreenNameWIN {
            return ScreenNameWIN(ScreenName(screenName), InstanceName(instanceName))
        }
    }

    /**
     * Joins the screen name's raw text and the instance's string form with '@', and toString
     * returns this same text.
     */
    val toAcct: String
        get() = "$screenName@$instanceName"

    /**
     * Drops the instance suffix only when isTwitter() is true, and any other instance yields the
     * same text as toAcct.
     */
    val stripTwitterInstance: String
        get() = if (instanceName.isTwitter()) screenName.rawValue else toAcct
}
