/*
 * Abstract unchecked exception that exposes the Fragment it concerns, with a message that may be
 * null.
 */
package app.fragment.errors

import androidx.fragment.app.Fragment

abstract class FragmentException(
    val fragment: Fragment,
    message: String?
) : RuntimeException(message)
