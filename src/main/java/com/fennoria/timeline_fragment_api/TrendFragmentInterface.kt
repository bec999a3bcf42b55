package com.fennoria.timeline_fragment_api

/**
 * Marks the trend page.
 */
interface TrendFragmentInterface
