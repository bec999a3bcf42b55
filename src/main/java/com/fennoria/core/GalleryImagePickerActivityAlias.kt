/*
 * Declares GalleryImagePickerActivityAlias, an empty sealed class with no members.
 */
package com.fennoria.core

sealed class GalleryImagePickerActivityAlias
