/*
 * Returns the ViewModelStore of the owner behind the Lazy. The first invoke resolves that owner,
 * and later invokes reuse it.
 */
package com.fennoria.timeline_fragment_impl.timeline

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

public class TimelineFragmentViewModelStoreProvider(
   private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
   public override fun invoke(): ViewModelStore {
      return this.ownerDelegate.value.viewModelStore
   }
}
