/*
 * Keeps a mute flag in step with a clickable icon. Each click flips the flag, reports the new
 * value to onMuteChanged, then swaps the icon. Construction only draws the initial icon and does
 * not call onMuteChanged.
 */
package com.adivery.sdk

import android.widget.ImageView

internal class MuteToggleButton(
    private val muteIcon: ImageView,
    private var muted: Boolean,
    private val onMuteChanged: (Boolean) -> Unit
) {

    init {
        updateIcon()
        bindClickListener()
    }

    fun toggleMute() {
        muted = !muted
        onMuteChanged(muted)
        updateIcon()
    }

    private fun bindClickListener() {
        muteIcon.setOnClickListener {
            toggleMute()
        }
    }

    private fun updateIcon() {
        // The icon shows the drawable for the opposite state: unmute while muted.
        muteIcon.setImageResource(
            if (muted) R.drawable.adivery_ic_unmute else R.drawable.adivery_ic_mute
        )
    }
}
