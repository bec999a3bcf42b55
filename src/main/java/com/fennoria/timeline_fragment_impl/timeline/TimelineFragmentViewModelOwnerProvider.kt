/*
 * Always hands back the fragment it was built with, to serve as the view model owner.
 */
package com.fennoria.timeline_fragment_impl.timeline

import androidx.fragment.app.Fragment

public class TimelineFragmentViewModelOwnerProvider(private val thisViewModels: Fragment) : () -> Fragment {
   public override fun invoke(): Fragment {
      return this.thisViewModels
   }
}
