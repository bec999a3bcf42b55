/*
 * Looks up a MessageDataStore lazily from the Koin container reached through the given
 * ComponentCallbacks, passing on the optional qualifier and parameters. Each invoke does a new
 * lookup, and the result is typed Any?, so callers must cast it.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.content.ComponentCallbacks

import com.fennoria.db_api.MessageDataStore

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MessageDataStoreInjection(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {
    override fun invoke(): Any? {
        return callbacks.getKoin()
            .get<MessageDataStore>(MessageDataStore::class, qualifier, parameters)
    }
}
