/*
 * Looks up a TabDataStore lazily from the Koin container reached through the given
 * ComponentCallbacks, passing on the optional qualifier and parameters. The result is returned as
 * Any?.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.content.ComponentCallbacks

import com.fennoria.db_api.TabDataStore

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TabDataStoreInjection(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {
    override fun invoke(): Any? {
        return callbacks.getKoin()
            .get<TabDataStore>(TabDataStore::class, qualifier, parameters)
    }
}
