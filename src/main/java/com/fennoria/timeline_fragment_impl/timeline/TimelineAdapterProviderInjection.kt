/*
 * Looks up a TimelineAdapterProvider lazily from the Koin container reached through the given
 * ComponentCallbacks, passing on the optional qualifier and parameters. Each call does a new
 * lookup and returns it as Any?.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.content.ComponentCallbacks

import com.fennoria.timeline_renderer_api.TimelineAdapterProvider

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TimelineAdapterProviderInjection(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {
    override fun invoke(): Any? {
        return callbacks.getKoin()
            .get<TimelineAdapterProvider>(TimelineAdapterProvider::class, qualifier, parameters)
    }
}
