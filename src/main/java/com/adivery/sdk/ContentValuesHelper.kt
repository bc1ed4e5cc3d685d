/*
 * Puts a value into ContentValues only when it is non-null, leaving the key absent otherwise.
 */
package com.adivery.sdk

import android.content.ContentValues

fun ContentValues.putBoolean(key: String, value: Boolean?) {
    if (value != null)
        this.put(key, value)
}

fun ContentValues.putString(key: String, value: String?) {
    if (value != null)
        put(key, value)
}
