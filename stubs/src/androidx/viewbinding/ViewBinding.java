// Stand-in for androidx.viewbinding:viewbinding, which is not served here: only the members this
// program calls.
package androidx.viewbinding;

import android.view.View;

/**
 * A class that holds the views of one layout.
 */
public interface ViewBinding {
    /**
     * The outermost view of the layout.
     */
    View getRoot();
}
