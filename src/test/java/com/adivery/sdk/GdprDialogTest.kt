/*
 * Tests the GDPR dialog that AdiveryUnity.setUpGDPRDialog starts once the SDK is configured before
 * each test. The back end's ip_status data decides the answer to the IP check, and the dialog
 * shows only for a verified IP. Either button dismisses it and stores
 * IS_EUROPEAN_DIALOG_SHOWED_BEFORE in AdPreferences; after that, a further call neither checks the
 * IP again nor shows a new dialog. A socket that never replies covers a check that gets no answer.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.AlertDialog
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.widget.TextView
import com.adivery.sdk.plugins.unity.AdiveryUnity
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The GDPR dialog as the Unity host starts it, once configured. */
@RunWith(RobolectricTestRunner::class)
class GdprDialogTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The live JSON of the back end's ip_status answer; changing it changes the next response.
     */
    private val ipStatus = Harness.backend.data().getJSONObject("ip_status")

    @Before
    fun configure() {
        // Resets the endpoint, because one test in this class points it at a port that never
        // replies.
        System.setProperty("adivery.endpoint", Harness.backend.baseUrl())
        ipStatus.put("verified", true)
        AdiveryUnity.configure(RuntimeEnvironment.getApplication(), "demo-app-id")
    }

    /**
     * Counts the ip-status requests the back end has received so far.
     */
    private fun ipChecks() = Harness.received().count { it.endsWith("/ip-status") }

    /** Shows the dialog and answers it with [button]: the answer dismisses it and is stored. */
    private fun showAndAnswer(button: Int, check: (AlertDialog) -> Unit = {}) {
        AdiveryUnity.setUpGDPRDialog(activity)
        assertTrue(Harness.await { ShadowAlertDialog.getLatestAlertDialog() != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertTrue(dialog.isShowing)
        check(dialog)
        dialog.findViewById<TextView>(button).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(AdPreferences(activity).loadBoolean("IS_EUROPEAN_DIALOG_SHOWED_BEFORE"))
    }

    @Test
    fun verifiedIpShowsTheDialogOnceAndConfirmStoresIt() {
        showAndAnswer(R.id.confirm_button) { dialog ->
            assertFalse(shadowOf(dialog).isCancelable)
            val seeMore = dialog.findViewById<TextView>(R.id.see_more)
            // The see-more text carries exactly one underline span, and clicking it starts a view
            // of the policy page.
            assertEquals(1, (seeMore.text as Spanned).getSpans(0, seeMore.text.length, UnderlineSpan::class.java).size)
            seeMore.performClick()
            assertEquals("https://cdn.zentro.example/static/policy.html", shadowOf(activity).nextStartedActivity.dataString)
        }
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        val checks = ipChecks()
        AdiveryUnity.setUpGDPRDialog(activity)
        // Once the dialog is answered, a new call makes no ip-status request and shows no new
        // dialog.
        assertEquals(checks, ipChecks())
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun refuseAlsoStoresThatItWasShown() {
        showAndAnswer(R.id.refuse_button)
    }

    @Test
    fun unverifiedIpShowsNothing() {
        ipStatus.put("verified", false)
        val checks = ipChecks()
        AdiveryUnity.setUpGDPRDialog(activity)
        // The check is made once and answered, yet no dialog appears in the following 500 ms.
        assertTrue(Harness.await { ipChecks() == checks + 1 })
        Harness.await(500) { false }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun noAnswerWithinFiveSecondsShowsNothing() {
        // A listening socket that never accepts: a connection may complete, but no reply is ever
        // sent.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("adivery.endpoint", "http://127.0.0.1:${silent.localPort}/api/v1/")
            val start = System.currentTimeMillis()
            AdiveryUnity.setUpGDPRDialog(activity)
            assertTrue(System.currentTimeMillis() - start < 1_000) // the UI thread does not wait for the check
            // Waits past the five-second limit named in the test.
            Harness.await(6_000) { false }
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // With no answer, the shown flag is not stored.
        assertFalse(AdPreferences(activity).loadBoolean("IS_EUROPEAN_DIALOG_SHOWED_BEFORE"))
    }
}
