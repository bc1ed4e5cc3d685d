/*
 * Plays a video ad full screen in the given activity. showAd inflates the player layout, wires the
 * VideoView listeners and fills the action panel from the ad's config. Once the video is prepared
 * it starts playing, and a ticker polled every 50 ms does several jobs: it reveals the close
 * button after skip_offset seconds, fires impression and quartile events, and schedules
 * completion. Completion, skip, error and setup failure all end in postVideoStatus. The completed
 * flag lets only the first of these through; that call stores the outcome in config and closes the
 * ad. onPause and onResume stop and restart the ticker and keep the playback position.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.adivery.sdk.networks.adivery.VideoProgress
import org.json.JSONException
import java.io.IOException

internal open class VideoAdController(private val activity: Activity, private val adObject: AdObject<out AdCallbackAdapter>) :
    AdActivityBase() {

    /**
     * Impression, quartile, complete and skip events go through this object, while the click in
     * onActionClick goes through adObject.events.
     */
    private val events = AdEvents(adObject.config.optJSONObject("events"))
    /**
     * Seconds of playback before the close button shows; 0 shows it on the first tick.
     */
    private val skipOffset = adObject.config.optInt("skip_offset", 0)

    private lateinit var videoView: VideoView
    private var progressBar: VideoProgress? = null
    private lateinit var closeButton: View
    private var typeface: Typeface? = null
    private var muteToggle: MuteToggleButton? = null
    /**
     * Set by the first postVideoStatus call; any later outcome is ignored after that.
     */
    private var completed = false
    /**
     * Assigned in onVideoPrepared; setMuted is only reached from there or from the toggle created
     * there.
     */
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * Playback position in milliseconds, saved on pause and sought back to on resume.
     */
    private var savedPosition: Int = 0

    private var audioFocusRequest: AudioFocusRequest? = null

    override fun onBackPressed() {
        // Back does nothing until skip_offset has passed and the close button is visible; after
        // that it acts as a skip.
        if (::closeButton.isInitialized && closeButton.visibility == View.VISIBLE) {
            onSkipClick()
        }
    }

    override fun onPause() {
        // Stops the ticker while paused; onResume schedules it again.
        progressBar?.removeCallbacks(progressTicker)
        if (::videoView.isInitialized) {
            savedPosition = videoView.currentPosition
            videoView.suspend()
        }
    }

    override fun onResume() {
        if (::videoView.isInitialized) {
            videoView.resume()
            videoView.seekTo(savedPosition)
        }
        scheduleProgressUpdate()
    }

    override fun onAdReady() {
    }

    /**
     * If any setup step throws, the ad is posted as SKIPPED, which finishes the activity and gives
     * a rewarded callback no reward.
     */
    override fun showAd() {
        try {
            val content = LayoutInflater.from(activity)
                .inflate(R.layout.adivery_video_player, null)
            activity.setContentView(content)
            typeface = Typeface.createFromAsset(activity.assets, "adivery_dana_normal.ttf")
            bindPlayer(content)
            progressBar = content.findViewById(R.id.adivery_video_progress)
            setCloseButton(content.findViewById(R.id.adivery_close_button))
            closeButton.setOnClickListener { onCloseClick(it) }
            content.findViewById<View>(R.id.adivery_logo).setOnClickListener { onLogoClick(it) }
            bindActionView(content)
        } catch (e: Exception) {
            postVideoStatus(PlaybackStatus.SKIPPED)
            Logger.wtf("cannot init video ad", e)
        }
    }

    /**
     * getString throws JSONException when call_to_action, advertiser or headline is missing, and
     * that hides the whole action panel. The hint line picks a badge: stars of at least 4 with at
     * least 500 ratings (e.g. 4.3 from 800 ratings) shows the star icon and the rating. Otherwise,
     * at least 10000 installs (e.g. 25000) shows the person icon and "+" with the count. Failing
     * both, it shows the headline with no icon.
     */
    private fun bindActionView(view: View) {
        val actionLayout = view.findViewById<View>(R.id.adivery_video_action)
        try {
            val app = actionLayout.findViewById<TextView>(R.id.adivery_video_action_advertiser)
            val hint = actionLayout.findViewById<TextView>(R.id.adivery_video_action_subtitle)
            val hintIcon =
                actionLayout.findViewById<ImageView>(R.id.adivery_video_action_subtitle_icon)
            val action = actionLayout.findViewById<TextView>(R.id.adivery_video_action_button)
            val image = actionLayout.findViewById<ImageView>(R.id.adivery_video_action_icon)
            adObject.config.apply {
                val actionText = getString("call_to_action")
                val appText = getString("advertiser")
                var hintText = getString("headline")
                var icon: Int = 0
                optJSONObject("app")?.let {
                    val ratings = it.optInt("ratings", 0)
                    val stars = it.optDouble("stars", 0.0)
                    val installs = it.optInt("installs", 0)
                    if (stars >= 4 && ratings >= 500) {
                        icon = R.drawable.adivery_ic_star
                        // Falls back to plain toString when the formatter returns null.
                        hintText = formatWithLocalDigits(stars, 1)
                            ?: stars.toString()
                    } else if (installs >= 10000) {
                        icon = R.drawable.adivery_ic_person
                        hintText = "+${formatWithLocalDigits(installs.toDouble(), 0)}"
                    }
                }

                // icon stays 0 when neither badge rule matched, so the icon view is removed from
                // the layout.
                if (icon > 0) {
                    hintIcon.setImageResource(icon)
                    hintIcon.visibility = View.VISIBLE
                } else {
                    hintIcon.visibility = View.GONE
                }
                action.text = actionText
                action.typeface = typeface
                app.text = appText
                app.typeface = typeface
                hint.text = hintText
                hint.typeface = typeface

                action.setOnClickListener { onActionClick(it) }

                // loadIcon returns null when no cached icon stream exists, and the image view is
                // then hidden.
                val customIcon = loadIcon()
                if (customIcon != null) {
                    image.setImageDrawable(customIcon)
                } else {
                    image.visibility = View.GONE
                }
            }
        } catch (e: JSONException) {
            actionLayout.visibility = View.GONE
        }
    }

    /**
     * A non-empty android_intents array is passed on as its JSON text; otherwise the ad's launcher
     * opens the target. In both cases onAdClicked follows, and the callback must be non-null at
     * that point.
     */
    private fun onActionClick(v: View) {
        adObject.events.enqueueEvents("click")
        val intents = adObject.config.optJSONArray("android_intents")

        if (intents != null && intents.length() != 0) {
            Logger.debug("$intents")
            openFirstLandingUrl(activity, intents.toString())
        } else {
            adObject.launcher.launch(activity)
        }
        adObject.callback!!.onAdClicked()
    }

    /**
     * Called each time the VideoView finishes preparing. Speed is forced to 1.0 on Android M and
     * later. The initial mute state follows whether the music stream is muted.
     */
    private fun onVideoPrepared(muteButton: ImageView, mp: MediaPlayer) {
        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
        mp.isLooping = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pp: PlaybackParams = PlaybackParams()
            pp.setSpeed(1.0f)
            mp.playbackParams = pp
        }
        mediaPlayer = mp
        mp.start()
        muteButton.visibility = View.VISIBLE
        // Besides the volume, this requests or abandons audio focus on Android O and later.
        setMuted(isMuted())
        muteToggle = MuteToggleButton(muteButton, isMuted()) { setMuted(it) }
    }

    private fun onPlaybackCompleted(mp: MediaPlayer) {
        completePlayback()
    }

    /**
     * Returning true marks the error as handled, so VideoView takes no further action on it.
     */
    private fun onVideoError(what: Int, extra: Int): Boolean {
        failPlayback()
        Logger.debug("video show failed $what $extra")
        return true
    }

    private fun onLogoClick(view: View) {
        launchUrl(activity, "https://ad-network.example/?ref=sdk")
    }

    private fun onCloseClick(view: View) {
        onSkipClick()
    }

    /**
     * Unmuting builds a new transient focus request and requests it; muting abandons the last
     * request built. Any exception is logged and the mute change is dropped.
     */
    private fun setMuted(muted: Boolean) {
        try {
            if (muted) {
                mediaPlayer.setVolume(0f, 0f)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (videoView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                        .apply { audioFocusRequest?.let { abandonAudioFocusRequest(it) } }
                }
            } else {
                mediaPlayer.setVolume(1.0f, 1.0f)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusRequest =
                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
                    (videoView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                        .apply {
                            audioFocusRequest?.let {
                                requestAudioFocus(it)
                            }
                        }
                }
            }
        } catch (e: Exception) {
            Logger.debugWithError("Cannot update mute state", e)
        }
    }

    /**
     * The mute button stays hidden until the video is prepared. If the video URL has no cached
     * file, playback fails at once with ERROR, so a rewarded ad grants no reward.
     */
    private fun bindPlayer(view: View) {
        // Looked up through the activity, which works because showAd has already set the inflated
        // layout as its content.
        videoView = activity.findViewById(R.id.adivery_video_player)
        val muteButton = view.findViewById<ImageView>(R.id.adivery_mute_button)
        muteButton.visibility = View.GONE
        videoView.setOnPreparedListener { mp ->
            onVideoPrepared(
                muteButton,
                mp
            )
        }
        videoView.setOnCompletionListener { mp ->
            onPlaybackCompleted(
                mp
            )
        }
        videoView.setOnErrorListener { _, what, extra ->
            onVideoError(
                what,
                extra
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
        VideoCache.getCachedFilePath(adObject.media.optString("video"))?.let { path ->
            videoView.setVideoPath(path)
        } ?: run {
            Logger.debug("Video path is null")
            // cant play video, cant reward
            failPlayback()
        }
    }

    /**
     * Reads the cached icon, decodes it to a bitmap and wraps it with 4 dp rounded corners. A
     * failure to close the stream is ignored.
     */
    private fun loadIcon(): Drawable? {
        val iconUrl: String = adObject.media.optString("icon")
        val stream = VideoCache.openCachedStream(iconUrl)
        if (stream == null) {
            Logger.debug("input stream is null")
            return null
        } else {
            Logger.debug("loading bitmap")
            val bitmap = BitmapFactory.decodeStream(stream)
            try {
                stream.close()
            } catch (iSE: IOException) {
            }
            return RoundedDrawable(activity.resources, bitmap).apply {
                cornerRadius = dpToPx(4f, activity)
            }
        }
    }

    /**
     * The ticker runs again 50 ms later, posted on the progress bar's handler.
     */
    private fun scheduleProgressUpdate() {
        progressBar?.postDelayed(progressTicker, 50)
    }

    /**
     * Below Android M this always reports not muted, so sound starts on.
     */
    private fun isMuted(): Boolean {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
        } else {
            false
        }
    }

    /**
     * progress is a percentage of the duration. lastProgress starts at -1, so the first tick with
     * positive progress fires onAdShown and impression exactly once. Each quartile fires once, on
     * the tick that crosses it. For example, a tick at 7.5 s of a 30 s video gives exactly 25,
     * which is not above 25. firstQuartile therefore waits for the next tick.
     */
    private val progressTicker: Runnable = object : Runnable {
        var lastProgress = -1f
        override fun run() {
            if (::videoView.isInitialized.not()) return
            val passedSeconds = videoView.currentPosition / 1000.0f
            val durationSeconds = videoView.duration / 1000.0f

            // With skip_offset 5, the button appears from 5.0 s. INVISIBLE keeps its space in the
            // layout.
            closeButton.visibility = if (passedSeconds >= skipOffset) View.VISIBLE else View.INVISIBLE

            val progress = (passedSeconds * 100) / durationSeconds
            if (lastProgress <= 0.0f && progress > 0.0f) {
                val callback = adObject.callback!!
                callback.onAdShown()
                events.enqueueEvents("impression")
            }
            if (lastProgress <= 25f && progress > 25f) {
                events.enqueueEvents("firstQuartile")
            }
            if (lastProgress <= 50f && progress > 50f) {
                events.enqueueEvents("midpoint")
            }
            if (lastProgress <= 75f && progress > 75f) {
                events.enqueueEvents("thirdQuartile")
            }
            progressBar!!.progress = progress
            // Once progress reaches 100, the ticker stops rescheduling itself.
            if (progress < 100.0f) {
                scheduleProgressUpdate()
            }
            val timeLeft = durationSeconds - passedSeconds
            // Within the last second, completion is posted after the remaining time (e.g. 0.4 s
            // left gives 400 ms). Several ticks may post it, and the completion listener may call
            // it as well.
            if (timeLeft > 0.0f && timeLeft <= 1f) {
                Logger.debug("posting video finished $completed")
                videoView.postDelayed({ completePlayback() }, (timeLeft * 1000.0f).toLong())
            }
            lastProgress = progress
        }
    }

    /**
     * The completed check keeps repeated calls from the ticker and the completion listener from
     * sending complete more than once.
     */
    private fun completePlayback() {
        if (completed) return
        events.enqueueEvents("complete")
        postVideoStatus(PlaybackStatus.REWARDED)
    }

    /**
     * Stored in config by its name; only REWARDED makes closeAd grant the reward.
     */
    enum class PlaybackStatus {
        SKIPPED,
        REWARDED,
        ERROR
    }

    /**
     * An impression event is sent even though playback failed, before the ERROR status.
     */
    private fun failPlayback() {
        events.enqueueEvents("impression")
        postVideoStatus(PlaybackStatus.ERROR)
    }

    private fun skipPlayback() {
        events.enqueueEvents("skip")
        postVideoStatus(PlaybackStatus.SKIPPED)
    }

    private fun onSkipClick() {
        skipPlayback()
    }

    private fun setCloseButton(button: View) {
        closeButton = button
    }

    /**
     * Only the first status is kept. It is written to config as video_status, where closeAd reads
     * it back.
     */
    private fun postVideoStatus(eventRole: PlaybackStatus) {
        Logger.debug("post role $eventRole")
        if (completed) return
        completed = true

        try {
            adObject.config.put("video_status", eventRole.toString())
            closeAd()
        } catch (e: JSONException) {
            // If storing the status fails, the activity is finished without calling the ad's
            // callback.
            activity.finish()
        }
    }

    /**
     * Reports the close to the ad's callback, with the reward for a rewarded ad only when the
     * video played to the end, and finishes the activity.
     */
    private fun closeAd() {
        // A callback of neither type, or a null one, gets no call; the activity still finishes.
        when (val callback = adObject.callback) {
            is InterstitialAdListener -> callback.onAdClosed()
            is RewardedCallbackBase -> callback.onRewardEarned(adObject.config.optString("video_status") == PlaybackStatus.REWARDED.toString())
        }
        activity.finish()
    }
}
