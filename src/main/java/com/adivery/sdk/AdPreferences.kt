/*
 * Keeps boolean flags in one private SharedPreferences file opened at construction. Writes are
 * applied asynchronously, and reading a key that was never saved gives false.
 */
package com.adivery.sdk

import android.content.Context
import android.content.SharedPreferences

class AdPreferences(val context: Context) {

    private var preferences: SharedPreferences

    init {
        preferences =
            context.getSharedPreferences("SharedPreferencesAdivery21209po", Context.MODE_PRIVATE)
    }

    fun saveBoolean(key: String, value: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(key, value)
        // apply() returns before the write reaches disk.
        editor.apply()
    }

    fun loadBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

}
