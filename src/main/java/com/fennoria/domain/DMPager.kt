package com.fennoria.domain

/**
 * DM 取得のページング情報。cursor が null なら先頭から取得する。
 */
class DMPager(val count: Int) {
    var cursor: String? = null
}
