/*
 * Builds a cause and a second exception, passes both to ThrowableSuppressor.suppress, and requires
 * the second to be the only entry in the cause's suppressed array.
 */
package com.adivery.sdk

import app.exception.ThrowableSuppressor
import org.junit.Assert.assertArrayEquals
import org.junit.Test

/** The second throwable is attached to the first. */
class ThrowableSuppressorTest {
    @Test
    fun exceptionEndsAmongTheCausesSuppressed() {
        val cause = IllegalStateException("cause")
        val exception = RuntimeException("exception")
        ThrowableSuppressor().suppress(cause, exception)
        assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
    }
}
