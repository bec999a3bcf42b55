/*
 * Maps the app's package name to an edition, optionally the subscription variant, and folds that
 * edition into a coarser edition type. The package name comes from injected flavor constants, so
 * the result is fixed per build flavor.
 */
package com.fennoria.main.util

import com.fennoria.auth_api.FlavorConstants
import com.fennoria.domain.EditionType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.FennoRiaEdition

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class EditionDetectorImpl : KoinComponent, EditionDetector {
    private val flavorConstants: FlavorConstants by inject()

    /**
     * Asks for the no-subscription variant, so for example package "com.zonepane" gives
     * ZonePaneNoSubscription and thus ぞーぺん; premium, free, kindle and unknown packages all land in
     * Full.
     */
    override val editionType: EditionType
        get() = when (getFennoRiaEdition(false)) {
            FennoRiaEdition.ResearchNoSubscription, FennoRiaEdition.ResearchWithSubscription -> EditionType.ついぺんリサーチ
            FennoRiaEdition.ZonePaneNoSubscription, FennoRiaEdition.ZonePaneWithSubscription -> EditionType.ぞーぺん
            else -> EditionType.Full
        }

    /**
     * Only the premium, zonepane, base and search packages honor withSubscription; both kindle
     * packages return a fixed edition either way.
     */
    override fun getFennoRiaEdition(withSubscription: Boolean): FennoRiaEdition {
        return when (flavorConstants.myPackageName) {
            "com.fennoria.premium" -> {
                if (withSubscription) {
                    FennoRiaEdition.PremiumWithSubscription
                } else {
                    FennoRiaEdition.PremiumNoSubscription
                }
            }
            "com.zonepane" -> {
                if (withSubscription) {
                    FennoRiaEdition.ZonePaneWithSubscription
                } else {
                    FennoRiaEdition.ZonePaneNoSubscription
                }
            }
            "com.fennoria" -> {
                if (withSubscription) {
                    FennoRiaEdition.FreeWithSubscription
                } else {
                    FennoRiaEdition.FreeNoSubscription
                }
            }
            "com.fennoria.search" -> {
                if (withSubscription) {
                    FennoRiaEdition.ResearchWithSubscription
                } else {
                    FennoRiaEdition.ResearchNoSubscription
                }
            }
            "com.fennoria.kindle" -> {
                FennoRiaEdition.Kindle
            }
            "com.fennoria.kindle.free" -> {
                FennoRiaEdition.KindleFree
            }
            else -> {
                // An unrecognized package name is treated as the free edition without
                // subscription, whatever withSubscription says.
                FennoRiaEdition.FreeNoSubscription
            }
        }
    }
}
