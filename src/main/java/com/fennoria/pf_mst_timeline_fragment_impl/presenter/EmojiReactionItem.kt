/*
 * Pairs a reaction with the callbacks the adapter runs when its row or its sub-menu button is
 * tapped.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import mastodon4j.api.entity.EmojiReaction

data class EmojiReactionItem(
    val emojiReaction: EmojiReaction,
    val clickAction: (emojiReaction: EmojiReaction) -> Unit,
    val subMenuClickAction: (emojiReaction: EmojiReaction) -> Unit
)
