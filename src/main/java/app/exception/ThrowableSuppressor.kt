/*
 * Records one throwable as suppressed by another using addSuppressed.
 */
package app.exception

import compat.ThrowableCompat

open class ThrowableSuppressor : ThrowableCompat() {
    override fun suppress(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
