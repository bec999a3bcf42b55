package com.fennoria.shared_core

import coil.ImageLoader

/**
 * Implemented by the Application. Callers reach it with `applicationContext as AppBaseInterface`.
 */
interface AppBaseInterface {
    /**
     * App-wide image loader whose decoders keep animated images (GIF, WebP) moving.
     */
    val imageLoaderForAnimation: ImageLoader

    val myTrafficStats: MyTrafficStats
}
