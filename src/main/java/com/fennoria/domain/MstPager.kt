package com.fennoria.domain

import mastodon4j.api.Range

/**
 * Mastodon の取得範囲。同じ range なら同じページャ。
 */
data class MstPager(val range: Range)
