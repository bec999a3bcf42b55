package com.fennoria.timeline_fragment_api

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

/**
 * Lets other modules start the list creation screen and have the lists page get the result.
 */
interface ListsFragmentInterface {
    val listsCreateActivityLauncher: ActivityResultLauncher<Intent>
}
