package com.fennoria.message_timeline_fragment_impl

import com.fennoria.core.FennoRiaInterface
import com.fennoria.pf_message_timeline_fragment_impl.usecase.MessageThreadLoadUseCase

/**
 * Told by MessageThreadLoadUseCase when a DM load has ended; a null result means the load failed.
 */
interface MessageThreadLoadUseCaseCallback {
    suspend fun onPostExecuteThreadLoadTask(result: MessageThreadLoadUseCase.Result?, tpi: FennoRiaInterface)
}
