package com.fennoria.shared_api

/**
 * Product edition, told apart by package name; an unknown package counts as FreeNoSubscription.
 */
enum class FennoRiaEdition {
    FreeNoSubscription,
    FreeWithSubscription,
    PremiumNoSubscription,
    PremiumWithSubscription,
    ZonePaneNoSubscription,
    ZonePaneWithSubscription,
    ResearchNoSubscription,
    ResearchWithSubscription,
    Kindle,
    KindleFree,
}
