// Stand-in for the IconicDroid icon-font library, which is not served here: only the members this
// program calls. No glyph fonts: IconDescription draws a plain placeholder shape for every glyph.
package g3

/**
 * Glyphs of the FontAwesome-style font, only the ones the program uses.
 */
enum class RefreshIcon : IconDrawableSource {
    ALIGN_LEFT, BELL, CHECK, CHECK_EMPTY, COMMENT, COPY, EXCHANGE, FILE_ALT, FILTER, FONT, HEART,
    HEART_EMPTY, PLAY_CIRCLE, PLUS_SIGN, REFRESH, TAGS, TEXT_WIDTH
}
