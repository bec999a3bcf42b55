/*
 * Supplies the CreationExtras used to create a view model. A caller's producer comes first, then
 * the owner's defaults, then empty extras.
 */
package com.fennoria.timeline_fragment_impl.timeline

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

public class TimelineFragmentViewModelExtrasProvider(
   private val extrasProducer: (() -> CreationExtras)?,
   private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
   public override fun invoke(): CreationExtras {
      val extras = this.extrasProducer?.invoke()
      if (extras != null) {
         return extras
      }

      // Fall back to the owner's default extras, or empty extras if the owner has none
      val owner = this.ownerDelegate.value
      // The lazy owner is only resolved on this path, so it stays unresolved whenever the producer
      // returns extras.
      val hasDefaultFactory = owner as? HasDefaultViewModelProviderFactory
      return hasDefaultFactory?.defaultViewModelCreationExtras ?: CreationExtras.Empty
   }
}
