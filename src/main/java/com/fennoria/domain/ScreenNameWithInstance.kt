/*
 * Identifies a user by screen name plus instance, with equality and hashing over both fields and
 * an acct-style string form.
 */
package com.fennoria.domain

class ScreenNameWithInstance(
    val screenName: ScreenName,
    val instanceName: InstanceName
) {
    /**
     * Twitter users get the bare screen name, and any other instance gets the full toAcct form.
     */
    val stripTwitterInstance: String
        get() = if (instanceName.isTwitter()) screenName.screenName else toAcct

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so a subclass instance never equals this type.
        if (other?.javaClass != ScreenNameWithInstance::class.java) return false

        other as ScreenNameWithInstance

        if (screenName != other.screenName) return false
        if (instanceName != other.instanceName) return false

        return true
    }

    override fun hashCode(): Int {
        return screenName.hashCode() * 31 + instanceName.hashCode()
    }

    override fun toString(): String {
        return toAcct
    }

    val toAcct: String
        get() = "$screenName@$instanceName"
}
