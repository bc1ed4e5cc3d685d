/*
 * Shows a one-time, non-cancelable consent dialog, but only when the IP check reports the device
 * as verified. A first call without a task starts the check and returns at once. When the check
 * answers or times out, the method runs again on the main thread with the finished task. That
 * second call reads the result, builds the dialog inside a ScrollView and wires the buttons.
 * Either button stores the same preferences flag, which is checked first on every call, so the
 * dialog is not shown again. Any throwable is printed and swallowed.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

internal object GdprDialog {
    @SuppressLint("SuspiciousIndentation")
    fun showGdprDialog(activity: Activity, task: CompletableFuture<IpStatusFetcher.IpStatus>? = null) {
        try {
            val adPreferences = AdPreferences(activity)
            // Only the two buttons set this flag; the dialog cannot be cancelled, so the flag
            // stays unset until one of them is pressed.
            val isShowed = adPreferences.loadBoolean("IS_EUROPEAN_DIALOG_SHOWED_BEFORE")

            if (isShowed) {
                return
            }

            if (task == null) {
                // The IP check is not waited for here, on the UI thread: once it has answered, or
                // 5 seconds have passed, this runs again on the main thread with the finished task.
                val check = AdRequestManager.checkIpVerified()
                check.orTimeout(5, TimeUnit.SECONDS)
                    .whenComplete { _, _ -> runOnMainThread { showGdprDialog(activity, check) } }
                return
            }
            // The task has finished. A timeout throws and is caught below, so the dialog is
            // skipped this time.
            val response = task.get(5, TimeUnit.SECONDS)

            // A null response and a verified value that is not true both end here without a
            // dialog.
            if (response?.verified != true)
                return

            var alertDialog: AlertDialog? = null
            val builder = AlertDialog.Builder(activity)

            alertDialog = builder.create()

            val scrollView = ScrollView(activity)
            scrollView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            val dialogContent =
                LayoutInflater.from(activity).inflate(R.layout.dialog_gdpr, null)
            scrollView.addView(dialogContent)

            // Back presses and outside touches do not close it, so the user must press one of the
            // buttons.
            alertDialog.setCancelable(false)

            alertDialog.setView(scrollView)

            val seeMore = dialogContent.findViewById<TextView>(R.id.see_more)

            val underlinedString =
                SpannableString("See More").apply {
                    // The span runs from 0 to length, so the whole label is underlined.
                    setSpan(
                        UnderlineSpan(),
                        0,
                        length,
                        0
                    )
                }

            seeMore.text = underlinedString

            val confirm = dialogContent.findViewById<Button>(R.id.confirm_button)
            val refuse = dialogContent.findViewById<Button>(R.id.refuse_button)

            confirm.setOnClickListener {
                adPreferences.saveBoolean(
                    "IS_EUROPEAN_DIALOG_SHOWED_BEFORE",
                    true
                )
                alertDialog?.dismiss()
            }

            // Refusing stores the same flag as confirming; this method keeps no record of which
            // button was pressed.
            refuse.setOnClickListener {
                adPreferences.saveBoolean(
                    "IS_EUROPEAN_DIALOG_SHOWED_BEFORE",
                    true
                )
                alertDialog?.dismiss()
            }

            // Opens the policy page while the dialog stays open.
            seeMore.setOnClickListener {
                launchUrl(
                    activity,
                    "https://cdn.zentro.example/static/policy.html"
                )
            }

            // Clears the window background behind the inflated content.
            if (null != alertDialog?.window) {
                alertDialog.window!!
                    .decorView
                    .setBackgroundResource(android.R.color.transparent)
            }

            alertDialog?.show()

            // Drops the local reference once the dialog is dismissed.
            alertDialog?.setOnDismissListener {
                alertDialog = null
            }

        } catch (t: Throwable) {
            // Any failure, including a timed-out check, leaves the flag unset, so a later call
            // tries again.
            t.printStackTrace()
        }
    }
}
