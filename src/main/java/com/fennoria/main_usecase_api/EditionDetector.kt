/*
 * Reports the edition type and builds the FennoRiaEdition for a subscription state.
 */
package com.fennoria.main_usecase_api

import com.fennoria.domain.EditionType
import com.fennoria.shared_api.FennoRiaEdition

interface EditionDetector {
    val editionType: EditionType

    fun getFennoRiaEdition(withSubscription: Boolean): FennoRiaEdition
}
