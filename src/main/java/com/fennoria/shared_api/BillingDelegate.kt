package com.fennoria.shared_api

/**
 * In-app billing state. Billing is not part of this build: the bound implementation reports no
 * subscription.
 */
interface BillingDelegate {
    val subscribedMonthlyPack: Boolean
}
