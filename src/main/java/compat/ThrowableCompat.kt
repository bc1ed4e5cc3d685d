/*
 * Declares one abstract operation on two Throwables, which each subclass must implement.
 */
package compat

abstract class ThrowableCompat {
    abstract fun suppress(cause: Throwable, exception: Throwable)
}
