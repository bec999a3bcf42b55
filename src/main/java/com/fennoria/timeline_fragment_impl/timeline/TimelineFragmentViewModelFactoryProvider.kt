/*
 * Chooses the ViewModelProvider.Factory. It prefers the owner's default factory and otherwise uses
 * the fragment's own default.
 */
package com.fennoria.timeline_fragment_impl.timeline

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

public class TimelineFragmentViewModelFactoryProvider(
   private val thisViewModels: Fragment,
   private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
   public override fun invoke(): ViewModelProvider.Factory {
      // Reading ownerDelegate resolves the owner lazily on the first invoke. Owners without
      // HasDefaultViewModelProviderFactory fall back to thisViewModels.
      val owner = this.ownerDelegate.value
      val hasDefaultFactory = owner as? HasDefaultViewModelProviderFactory

      // Use the owner's default factory if it has one, otherwise the fragment's
      return hasDefaultFactory?.defaultViewModelProviderFactory
         ?: this.thisViewModels.defaultViewModelProviderFactory
   }
}
