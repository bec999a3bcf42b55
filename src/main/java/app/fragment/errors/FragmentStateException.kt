/*
 * Abstract FragmentException subtype that passes its fragment and nullable message straight to the
 * parent constructor.
 */
package app.fragment.errors

import androidx.fragment.app.Fragment

abstract class FragmentStateException(fragment: Fragment, message: String?) : FragmentException(fragment, message)
