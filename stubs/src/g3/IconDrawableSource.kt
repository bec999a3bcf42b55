// Stand-in for the IconicDroid icon-font library, which is not served here: only the members this
// program calls. No glyph fonts: IconDescription draws a plain placeholder shape for every glyph.
package g3

/**
 * One glyph of an icon font. The program only passes glyphs around and hands them to
 * [IconDescription].
 */
interface IconDrawableSource
