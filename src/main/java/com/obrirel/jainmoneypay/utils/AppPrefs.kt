/*
 * Reads and writes settings in one private SharedPreferences file. Missing keys read as "", 0 or
 * false by type.
 */
package com.obrirel.jainmoneypay.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, in one SharedPreferences file. Arguments come as key, [value], context.
 */
object AppPrefs {
    private const val PREFS_NAME = "jainmoneypay_prefs"

    /**
     * A null context fails here with a NullPointerException from the !! operator.
     */
    private fun prefs(context: Context?): SharedPreferences =
        context!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getStringPref(key: String, context: Context?): String? = prefs(context).getString(key, "")

    /**
     * apply updates memory at once and writes to disk in the background, so a read right after
     * sees the new value.
     */
    fun putStringPref(key: String, value: String?, context: Context?) =
        prefs(context).edit().putString(key, value).apply()

    fun getIntPref(key: String, context: Context?): Int = prefs(context).getInt(key, 0)

    fun putIntPref(key: String, value: Int, context: Context?) =
        prefs(context).edit().putInt(key, value).apply()

    fun getBooleanPref(key: String, context: Context?): Boolean = prefs(context).getBoolean(key, false)

    fun putBooleanPref(key: String, value: Boolean, context: Context?) =
        prefs(context).edit().putBoolean(key, value).apply()
}
