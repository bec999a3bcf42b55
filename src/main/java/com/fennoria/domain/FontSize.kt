package com.fennoria.domain

/**
 * 一覧の文字サイズ(sp)。選ばれた段階(％)から求める。
 */
object FontSize {
    private const val BASE_TITLE_SIZE = 14f
    private const val BASE_DATE_SIZE = 11f

    /**
     * The steps in percent, largest first: pinching out lowers the index. 100 sits at index 10,
     * the index the pinch logic falls back to for a value not in the list.
     */
    private val fontSizeList = listOf(
        200, 180, 160, 150, 140, 130, 125, 120, 115, 110,
        100,
        95, 90, 85, 80, 75, 70, 65, 60, 55, 50
    )

    var listTitleSize = BASE_TITLE_SIZE
        private set
    var listDateSize = BASE_DATE_SIZE
        private set

    fun getFontSizeList(): List<Int> = fontSizeList

    /**
     * fontSize is a percentage (TPConfig.fontSizeList); any value is accepted, not only the listed
     * steps.
     */
    fun load(fontSize: Int) {
        listTitleSize = BASE_TITLE_SIZE * fontSize / 100f
        listDateSize = BASE_DATE_SIZE * fontSize / 100f
    }
}
