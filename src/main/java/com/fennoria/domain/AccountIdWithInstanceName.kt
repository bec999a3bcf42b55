/*
 * Pairs an account id with its instance name. Equality and hashing use both fields, and it prints
 * as accountId@instanceName.
 */
package com.fennoria.domain

data class AccountIdWithInstanceName(
    val accountId: AccountId,
    val instanceName: InstanceName,
) {
    override fun hashCode(): Int {
        return accountId.hashCode() * 31 + instanceName.hashCode()
    }

    override fun toString(): String {
        return "$accountId@$instanceName"
    }

}
