/*
 * Wraps a server host name as a value type whose equality and hash depend only on the raw string,
 * with the twitter constant marking the Twitter instance.
 */
package com.fennoria.domain

data class InstanceName(val rawValue: String) {
    override fun toString() = rawValue

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as InstanceName

        if (rawValue != other.rawValue) return false

        return true
    }

    override fun hashCode(): Int {
        return rawValue.hashCode()
    }

    fun isTwitter() = (rawValue == InstanceName.twitter.rawValue)
    /**
     * Any name other than the twitter constant counts as Mastodon, so exactly one of the two
     * checks is true for every instance.
     */
    fun isMastodon() = (rawValue != InstanceName.twitter.rawValue)

    companion object {
        val twitter = InstanceName("twitter.com")
    }
}
