/*
 * Forwards each invoke to ownerProducer, so the owner is produced afresh every time and not cached
 * here.
 */
package com.fennoria.timeline_fragment_impl.timeline

import androidx.lifecycle.ViewModelStoreOwner

public class TimelineFragmentViewModelStoreOwnerProvider(
   private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
   public override fun invoke(): ViewModelStoreOwner {
      return this.ownerProducer.invoke()
   }
}
