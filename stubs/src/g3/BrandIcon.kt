// Stand-in for the IconicDroid icon-font library, which is not served here: only the members this
// program calls. No glyph fonts: IconDescription draws a plain placeholder shape for every glyph.
package g3

/**
 * Glyphs of the brand-logo font, only the ones the program uses.
 */
enum class BrandIcon : IconDrawableSource {
    TWITTER
}
