/*
 * Checks two jp.quasatro.util helpers under Robolectric. A ConfigValue int kept as a string in the
 * default shared preferences loads back its saved value, and falls back to its default of 90 when
 * the stored text is not a number. Int and Long values are grouped with commas.
 */
package jp.quasatro.util

import android.content.Context
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ConfigValueTest {
    private val pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun intSettingStoredAsTextComesBackAndABadOneFallsBackToTheDefault() {
        val saved = ConfigValue(90, "PhotoSize").apply { value = 70 }
        pref.edit().also { saved.saveIntValueAsString(it) }.commit()
        val loaded = ConfigValue(90, "PhotoSize")
        loaded.loadIntValueFromStringField(pref)
        assertEquals(70, loaded.value)

        pref.edit().putString("PhotoSize", "seventy").commit()
        loaded.loadIntValueFromStringField(pref)
        assertEquals(90, loaded.value)
    }

    @Test
    fun commaSeparatedNumbers() {
        // Sets the default locale so that the expected separators do not depend on the machine
        // that runs the test.
        Locale.setDefault(Locale.US)
        assertEquals("999", 999.toCommaSeparatedString)
        assertEquals("-5000", (-5000).toCommaSeparatedString)
        assertEquals("1,234,567", 1234567L.toCommaSeparatedString)
    }
}
