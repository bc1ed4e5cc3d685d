/*
 * Pairs an activity lifecycle event with the action to run for it.
 */
package com.adivery.sdk

enum class ActivityEvent {
    CREATE, RESUME, PAUSE, DESTROY
}

class LifecycleCallback(val event: ActivityEvent, val action: Runnable)
