/*
 * Resolves a TweetComplementaryDataFetcher from the Koin scope of the given ComponentCallbacks,
 * using the optional qualifier and parameters.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.content.ComponentCallbacks
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TimelineFragmentInjectedFetcherProvider(
   private val callbacks: ComponentCallbacks,
   private val qualifier: Qualifier?,
   private val parameters: ParametersDefinition?,
) : () -> TweetComplementaryDataFetcher {
   @OptIn(KoinInternalApi::class)
   override fun invoke(): TweetComplementaryDataFetcher {
      // Each invoke looks the fetcher up again. getKoinScope is a Koin internal API, so the opt-in
      // is required.
      return callbacks.getKoinScope().get(TweetComplementaryDataFetcher::class, qualifier, parameters)
   }
}
