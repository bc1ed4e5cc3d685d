/*
 * Runtime exception for the SDK carrying an integer code, 0 by default.
 */
package com.adivery.sdk

open class SdkException(message: String?, cause: Throwable? = null, val code: Int = 0) : RuntimeException(message, cause) {

    companion object
}
