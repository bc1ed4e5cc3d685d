/*
 * SdkException subclass passing message, cause and code through unchanged.
 */
package com.adivery.sdk

class SdkWrappedException(message: String?, cause: Throwable? = null, code:Int = 0): SdkException(message, cause, code) {
}
