/*
 * Sends SDK log messages to Android's Log under one fixed tag, at debug, error, info, verbose,
 * warn and wtf levels. Every method does nothing unless the enabled flag is on. Because this is an
 * object, the flag is process-wide state shared by every caller.
 */
package com.adivery.sdk

import android.util.Log

object Logger {
    /**
     * Off by default, so nothing is logged until some caller sets it to true.
     */
    var enabled = false

    /** The logger itself, as most callers name it. */
    @JvmStatic
    val shared: Logger
        get() = this
    private const val TAG = "AdSdk"

    /**
     * While logging is enabled, the single-argument methods need a non-null msg, because the !!
     * throws before Log is called.
     */
    fun debug(msg: String?) {
        if (enabled) {

            Log.d(TAG, msg!!)
        }
    }

    fun debugWithError(msg: String?, error: Throwable?) {
        if (enabled) {

            Log.d(TAG, msg, error)
        }
    }

    fun error(msg: String?) {
        if (enabled) {
            Log.e(TAG, msg!!)
        }
    }

    fun errorWithThrowable(msg: String?, th: Throwable?) {
        if (enabled) {
            Log.e(TAG, msg, th)
        }
    }

    fun info(msg: String?) {
        if (enabled) {
            Log.i(TAG, msg!!)
        }
    }

    fun infoWithThrowable(msg: String?, th: Throwable?) {
        if (enabled) {
            Log.i(TAG, msg, th)
        }
    }

    fun verbose(msg: String?) {
        if (enabled) {
            Log.v(TAG, msg!!)
        }
    }

    fun warnWithThrowable(msg: String?, th: Throwable?) {
        if (enabled) {
            Log.w(TAG, msg, th)
        }
    }

    fun warn(msg: String?) {
        if (enabled) {
            Log.w(TAG, msg!!)
        }
    }

    fun wtf(msg: String?, th: Throwable?) {
        if (enabled) {
            Log.wtf(TAG, msg, th)
        }
    }
}
