/*
 * Works with strings as arrays of Unicode code points rather than UTF-16 chars, for callers that
 * need both counts.
 */
package jp.quasatro.util

import java.nio.Buffer
import java.nio.CharBuffer
import java.nio.IntBuffer

object CodePointUtil {
  /**
   * サロゲートペアがあるとき文字数カウント時に2を返すので、その超過数をカウントする。
   */
  fun countSurrogatePairChar(codepoints: IntArray, start: Int, end: Int): Int {
      var extraCharCount = 0
      if (start >= 0 && end >= 0 && start != end
              && start < codepoints.size && end <= codepoints.size) {
          for (i in start until end) {
              // charCount is 2 for a supplementary code point and 1 otherwise, so each surrogate
              // pair adds 1; for example, [0x41, 0x1F600] over 0..2 gives 1. An empty or
              // out-of-range span returns 0.
              extraCharCount += Character.charCount(codepoints[i]) - 1
          }
      }
      return extraCharCount
  }
  
  fun toCodePointArray(str: String): IntArray {
    val charBuffer = CharBuffer.wrap(str)
    val cpBuffer = IntBuffer.allocate(Character.codePointCount(charBuffer, 0, charBuffer.capacity()))
    while (charBuffer.remaining() > 0) {
        val cp = Character.codePointAt(charBuffer, 0)
        cpBuffer.put(cp)
        (charBuffer as Buffer).position(charBuffer.position() + Character.charCount(cp))
    }
    return cpBuffer.array()
  }
}
