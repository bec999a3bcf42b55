/*
 * Looks up a UserInfoDataStore lazily from the Koin container reached through the given
 * ComponentCallbacks, passing on the optional qualifier and parameters. Each invoke does a new
 * lookup, typed Any? for the caller to cast.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.content.ComponentCallbacks

import com.fennoria.db_api.UserInfoDataStore

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class UserInfoDataStoreInjection(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {
    override fun invoke(): Any? {
        return callbacks.getKoin()
            .get<UserInfoDataStore>(UserInfoDataStore::class, qualifier, parameters)
    }
}
