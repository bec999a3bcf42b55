/*
 * Resolves account ids against the main account of an injected AccountProvider: a null or default
 * id falls back to the main id, and the isNotMainAccountId checks compare with it. Each call reads
 * the provider's main id anew rather than keeping a copy.
 */
package com.fennoria.shared_core.util

import com.fennoria.auth_api.AccountProvider
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * A private Koin component lets these top-level functions inject; the provider is resolved lazily
 * on first use, so Koin must be started before any of them runs.
 */
private object MainAccountHolder : KoinComponent {
    val accountProvider: AccountProvider by inject()
}

/**
 * Null or the default id (-1) stands for the main account.
 */
fun AccountId?.orMainAccountId(): AccountId =
    if (this == null || isDefaultAccountId()) MainAccountHolder.accountProvider.mainAccountId else this

fun AccountIdWIN?.orMainAccountIdWIN(): AccountIdWIN =
    if (this == null || isDefaultAccountId()) MainAccountHolder.accountProvider.mainAccountIdWIN else this

fun AccountId.isNotMainAccountId(): Boolean = this != MainAccountHolder.accountProvider.mainAccountId

fun AccountIdWIN.isNotMainAccountId(): Boolean = this != MainAccountHolder.accountProvider.mainAccountIdWIN
