/*
 * Keeps a stack of live activities and runs one-shot callbacks queued for particular lifecycle
 * events. On create, resume, pause or destroy, the stack is updated where that event needs it.
 * Then, while holding a lock on the callback list, every callback registered for that event is
 * pulled out, removed and run, so each registration fires once. Started, stopped and save-state
 * events do nothing, and currentActivity reads the top of the stack.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.Stack

internal class ActivityLifecycleDispatcher : Application.ActivityLifecycleCallbacks {
    @JvmField
    val callbacks = ArrayList<LifecycleCallback>()
    @JvmField
    val activityStack = Stack<Activity>()
    val currentActivity: Activity?
        get() = if (activityStack.isEmpty()) null else activityStack.peek()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityStack.push(activity)

        synchronized(callbacks) {
            // Matches are gathered first so the list is not modified while it is being iterated.
            val relatedCallbacks = ArrayList<LifecycleCallback>()
            callbacks.forEach {
                if (ActivityEvent.CREATE == it.event) {
                    relatedCallbacks.add(it)
                }
            }
            if (!relatedCallbacks.isEmpty()) {
                // Removing by set drops every entry equal to a match before any action runs;
                // actions then run with the lock still held. With [CREATE a, RESUME b, CREATE c],
                // this runs a then c and leaves [RESUME b].
                callbacks.removeAll(relatedCallbacks.toSet())
                relatedCallbacks.forEach {
                    it.action.run()
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Covers a resumed activity whose create event this dispatcher did not see, without
        // pushing a duplicate.
        if (!activityStack.contains(activity)) activityStack.push(activity)

        synchronized(callbacks) {
            val relatedCallbacks = ArrayList<LifecycleCallback>()
            callbacks.forEach {
                if (ActivityEvent.RESUME == it.event) {
                    relatedCallbacks.add(it)
                }
            }
            if (!relatedCallbacks.isEmpty()) {
                callbacks.removeAll(relatedCallbacks.toSet())
                relatedCallbacks.forEach {
                    it.action.run()
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        synchronized(callbacks) {
            val relatedCallbacks = ArrayList<LifecycleCallback>()
            callbacks.forEach {
                if (ActivityEvent.PAUSE == it.event) {
                    relatedCallbacks.add(it)
                }
            }
            if (!relatedCallbacks.isEmpty()) {
                callbacks.removeAll(relatedCallbacks.toSet())
                relatedCallbacks.forEach {
                    it.action.run()
                }
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Removes the activity from any position, not only the top, so activities destroyed out of
        // order still leave the stack.
        activityStack.remove(activity)
        synchronized(callbacks) {
            val relatedCallbacks = ArrayList<LifecycleCallback>()
            callbacks.forEach {
                if (ActivityEvent.DESTROY == it.event) {
                    relatedCallbacks.add(it)
                }
            }
            if (!relatedCallbacks.isEmpty()) {
                callbacks.removeAll(relatedCallbacks.toSet())
                relatedCallbacks.forEach {
                    it.action.run()
                }
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }
}
