/*
 * Declares an IllegalArgumentException subtype that carries only a message string.
 */
package com.adivery.sdk

class AdArgumentException(message: String) : IllegalArgumentException(message)
