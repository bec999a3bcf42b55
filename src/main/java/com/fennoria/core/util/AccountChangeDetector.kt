package com.fennoria.core.util

import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.AccountIdWIN

/**
 * Remembers the main account when made, to tell after a long task whether the user switched
 * accounts meanwhile (then the task's result is dropped).
 */
class AccountChangeDetector(private val accountProvider: AccountProvider) {
    private val startAccountIdWIN: AccountIdWIN = accountProvider.mainAccountIdWIN

    val isAccountIdChanged: Boolean
        get() = accountProvider.mainAccountIdWIN != startAccountIdWIN

    @JvmName("isAccountIdChangedFun")
    fun isAccountIdChanged(): Boolean = isAccountIdChanged
}
