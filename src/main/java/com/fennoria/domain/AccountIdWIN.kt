/*
 * Pairs an account id with an instance name, so two ids are equal only when both the id and the
 * instance match.
 */
package com.fennoria.domain

/**
 * アカウントID（WIN付き）
 */
data class AccountIdWIN(val accountId: AccountId, val instanceName: InstanceName) {
    override fun toString() = "$accountId@$instanceName"
    /**
     * For the twitter instance this drops the suffix, giving just "123" for id 123; other
     * instances keep the id, "@" and the instance's text.
     */
    fun toStringWithoutTwitterInstance() =
        if (instanceName.isTwitter()) accountId.toString() else this.toString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccountIdWIN) return false

        if (accountId != other.accountId) return false
        if (instanceName != other.instanceName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = accountId.hashCode()
        result = 31 * result + instanceName.hashCode()
        return result
    }

    fun isNotDefaultAccountId(): Boolean = !isDefaultAccountId()
    /**
     * The default needs both id -1 and the twitter instance, matching DEFAULT below.
     */
    fun isDefaultAccountId(): Boolean {
        return accountId.value == AccountId.DEFAULT_ID && instanceName.isTwitter()
    }

    companion object {
        val DEFAULT = AccountIdWIN(AccountId.DEFAULT, InstanceName.twitter)
    }
}
