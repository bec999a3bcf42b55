package com.fennoria.compose.draft

/**
 * The drafts of one composer, oldest first.
 */
class Drafts {
    var list = ArrayList<Draft>()
}
