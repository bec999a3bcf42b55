package com.fennoria.compose.model

import android.net.Uri

/**
 * One image attached to the form: its content or file Uri and the twitter media type.
 */
class AttachedMedia(val uri: Uri, val type: String = "photo")
