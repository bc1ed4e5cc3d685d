package com.adivery.sdk

import android.os.Looper
import android.view.ViewGroup
import backend.BackendServer
import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.sdk.networks.adivery.AdSandbox
import com.adivery.sdk.plugins.unity.AdiveryUnity
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in back end, started once per test JVM, and a wait that keeps the main looper running. */
internal object Harness {
    val backend: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty("adivery.endpoint", it.baseUrl()) }
    }

    /** Runs the main looper until [condition] holds or [timeoutMs] passes; returns whether it held. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Configures the SDK as the host does, once per test JVM, and waits for the data's seven networks. */
    fun configured(): Adivery2 {
        backend
        val adivery = Adivery.getInstance()
        if (adivery.appId == null) AdiveryUnity.configure(RuntimeEnvironment.getApplication(), "demo-app-id")
        assertTrue(await { adivery.networks.size == 7 })
        return adivery
    }

    /** The JavaScript bridge of the sandbox that [activity] shows, called here as the ad bundle would. */
    fun bridge(activity: AdActivity): AdSandbox.AdSandboxInterface {
        val sandbox = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as AdSandbox
        return shadowOf(sandbox).getJavascriptInterface("Environment") as AdSandbox.AdSandboxInterface
    }

    /** The paths the back end has received, in order. */
    fun received(): List<String> = backend.received().map { it.path() }
}
