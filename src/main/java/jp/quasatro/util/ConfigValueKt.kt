/*
 * Loads and saves ConfigValue settings through SharedPreferences, using prefKey as the key and
 * defaultValue as the fallback for a missing entry. Some numbers are stored as strings and parsed
 * on load. The savers only queue puts on the editor, which the caller must commit or apply, and
 * they do nothing when the editor is null.
 */
@file:JvmName("ConfigValueKt")

package jp.quasatro.util

import android.content.SharedPreferences

fun ConfigValue<Boolean>.loadBooleanValue(pref: SharedPreferences) {
    value = pref.getBoolean(prefKey, defaultValue)
}

fun ConfigValue<Float>.loadFloatValueFromStringField(pref: SharedPreferences) {
    val str = pref.getString(prefKey, defaultValue.toString())
    try {
        // A stored string that is not a valid float is logged and leaves value unchanged rather
        // than resetting it to the default.
        value = str!!.toFloat()
    } catch (e: NumberFormatException) {
        MyLog.e(e)
    }
}

fun ConfigValue<Int>.loadIntValue(pref: SharedPreferences) {
    value = pref.getInt(prefKey, defaultValue)
}

fun ConfigValue<Int>.loadIntValueFromStringField(pref: SharedPreferences) {
    value = try {
        val str = pref.getString(prefKey, "" + defaultValue)
        str!!.toInt()
    } catch (e: NumberFormatException) {
        MyLog.e(e)
        ("" + defaultValue).toInt()
    }
}

fun ConfigValue<String?>.loadStringValue(pref: SharedPreferences) {
    value = pref.getString(prefKey, defaultValue)
}

fun ConfigValue<String>.loadStringValueN(pref: SharedPreferences) {
    value = pref.getString(prefKey, defaultValue)!!
}

fun ConfigValue<Boolean>.saveBooleanValue(editor: SharedPreferences.Editor?) {
    editor?.putBoolean(prefKey, value)
}

fun ConfigValue<Int>.saveIntValue(editor: SharedPreferences.Editor?) {
    editor?.putInt(prefKey, value)
}

/**
 * Writes the string form that loadIntValueFromStringField reads back from the same key.
 */
fun ConfigValue<Int>.saveIntValueAsString(editor: SharedPreferences.Editor?) {
    editor?.putString(prefKey, value.toString())
}

// Plain-function forms of the two Int savers, for callers that pass the ConfigValue as an argument.
@JvmName("saveIntValueOf")
fun saveIntValue(configValue: ConfigValue<Int>, editor: SharedPreferences.Editor?) = configValue.saveIntValue(editor)

@JvmName("saveIntValueAsStringOf")
fun saveIntValueAsString(configValue: ConfigValue<Int>, editor: SharedPreferences.Editor?) = configValue.saveIntValueAsString(editor)

fun ConfigValue<String>.saveStringValue(editor: SharedPreferences.Editor?) {
    editor?.putString(prefKey, value)
}

fun ConfigValue<String>.saveStringValueN(editor: SharedPreferences.Editor?) {
    editor?.putString(prefKey, value)
}
