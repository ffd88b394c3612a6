/*
 * Keeps a Compose-observable copy of the player's status and forwards commands to the player
 * inside `playerView`. The player view reports events through `delegate`, whose callbacks write
 * the state fields, so composables reading them recompose. Playback position is not pushed by any
 * event; `lastKnownTime` and `playbackStartTimestamp` are rebased on play, pause, seek, end and
 * clip load, and `currentTime` extrapolates from them. Until `playerView` is set, every command is
 * a no-op through safe calls.
 */
package com.selnorix.bbnativeplayersdk.compose

import android.content.Context
import android.util.Log
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.selnorix.bbnativeplayersdk.BBNativePlayerView
import com.selnorix.bbnativeplayersdk.BBNativePlayerViewDelegate
import com.selnorix.bbnativeshared.enums.Phase
import com.selnorix.bbnativeshared.enums.State
import com.selnorix.bbnativeshared.model.MediaClip
import com.selnorix.bbnativeshared.model.Project

/**
 * Every public property is backed by `mutableStateOf` with an internal setter, so outside the
 * module it is read-only and changes only through `delegate` callbacks.
 */
@Stable
class BBPlayerState {

    var phase by mutableStateOf<Phase?>(null)
        internal set
    var state by mutableStateOf<State?>(null)
        internal set
    var isPlaying by mutableStateOf(false)
        internal set
    var duration by mutableStateOf(0.0)
        internal set
    /**
     * Starts at 1.0, which is also the fallback when a volume event carries null; `isMuted` is
     * derived from this value.
     */
    var volume by mutableStateOf(1.0)
        internal set
    var isFullscreen by mutableStateOf(false)
        internal set
    var mode by mutableStateOf<String?>(null)
        internal set
    var clipData by mutableStateOf<MediaClip?>(null)
        internal set
    var projectData by mutableStateOf<Project?>(null)
        internal set
    var isReady by mutableStateOf(false)
        internal set
    var jsonUrl by mutableStateOf<String?>(null)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var isAdPlaying by mutableStateOf(false)
        internal set

    /**
     * Position in seconds, fixed at the last pause, seek, end or clip load.
     */
    private var lastKnownTime: Double = 0.0
    /**
     * Wall-clock milliseconds when playback last started or was re-seeked while playing; 0 means
     * the clock is stopped.
     */
    private var playbackStartTimestamp: Long = 0L

    // Estimated from the last known position plus wall-clock time since playback resumed, capped at the duration.
    @Deprecated(
        message = "Continue Watching is now SDK-internal. Set BBPlayerOptions.continueWatching = true to auto-resume on load, " +
            "or use PlayHistoryManager.lastKnownPosition(context, clipId) for storage-only reads."
    )
    val currentTime: Double
        get() {
            // Example: `lastKnownTime` 10.0, playing for 2500 ms, `duration` 60.0 gives 12.5.
            // Before any duration event, `duration` is 0.0, so the estimate while playing reads
            // 0.0.
            return if (isPlaying && playbackStartTimestamp > 0) {
                val elapsed = (System.currentTimeMillis() - playbackStartTimestamp) / 1000.0
                (lastKnownTime + elapsed).coerceAtMost(duration)
            } else {
                lastKnownTime
            }
        }

    /**
     * Internal, so only this module attaches the view; while it is null, every command below does
     * nothing.
     */
    internal var playerView: BBNativePlayerView? = null

    fun play() {
        playerView?.player?.play()
    }

    fun pause() {
        playerView?.player?.pause()
    }

    fun seek(seconds: Double) {
        playerView?.player?.seek(seconds)
    }

    fun seekRelative(offsetInSeconds: Double) {
        playerView?.player?.seek(offsetInSeconds, true)
    }

    fun setVolume(volume: Double) {
        playerView?.player?.setVolume(volume)
    }

    fun setMuted(muted: Boolean) {
        playerView?.player?.setMuted(muted)
    }

    fun enterFullScreen() {
        playerView?.player?.enterFullScreen()
    }

    fun exitFullScreen() {
        playerView?.player?.exitFullScreen()
    }

    /**
     * Matching ignores case, so "PJ" loads a project. An unrecognized type logs a warning and
     * loads as a clip. Every branch passes "external" and a null seek position.
     */
    fun loadWithContentIdAndType(contentId: String, contentType: String, autoPlay: Boolean = true, context: Map<String, Any>? = null) {
        when (contentType.lowercase()) {
            "project", "p", "pj" -> {
                playerView?.player?.loadWithProjectId(contentId, "external", autoPlay, null, context)
            }
            "clip", "c", "mediaclip" -> {
                playerView?.player?.loadWithClipId(contentId, "external", autoPlay, null, context)
            }
            "cliplist", "l", "mediacliplist" -> {
                playerView?.player?.loadWithClipListId(contentId, "external", autoPlay, null, context)
            }
            else -> {
                Log.w("BBPlayerState", "loadWithContentIdAndType: unrecognized contentType \"$contentType\", falling back to clip")
                playerView?.player?.loadWithClipId(contentId, "external", autoPlay, null, context)
            }
        }
    }

    /**
     * The only load path here that passes a seek position; it sends no context map.
     */
    fun loadClip(clipId: String, autoPlay: Boolean = true, seekTo: Number? = null) {
        playerView?.player?.loadWithClipId(clipId, "external", autoPlay, seekTo, null)
    }

    @Deprecated("Use loadWithContentIdAndType", ReplaceWith("loadWithContentIdAndType(projectId, \"project\", autoPlay)"))
    fun loadProject(projectId: String, autoPlay: Boolean = true) {
        // Forwards with a null context map.
        loadWithContentIdAndType(projectId, "project", autoPlay)
    }

    @Deprecated("Use loadWithContentIdAndType", ReplaceWith("loadWithContentIdAndType(clipListId, \"cliplist\", autoPlay)"))
    fun loadClipList(clipListId: String, autoPlay: Boolean = true) {
        // Forwards with a null context map.
        loadWithContentIdAndType(clipListId, "cliplist", autoPlay)
    }

    fun unload() {
        playerView?.player?.unload()
    }

    fun destroy() {
        playerView?.destroy()
    }

    /**
     * Muted only when the last reported volume is exactly 0.0, so `setMuted` shows here only once
     * the player reports the volume change.
     */
    val isMuted: Boolean get() = volume == 0.0
    /**
     * Read directly from the player rather than from a state field; false when no view is
     * attached.
     */
    val isCasting: Boolean get() = playerView?.player?.isCasting ?: false

    // The Cast SDK is an optional dependency, so it is reached through reflection.
    fun endCastSession() {
        try {
            // With no view attached, this returns before any reflection happens.
            val ctx = playerView?.context ?: return
            val castContextClass = Class.forName("com.google.android.gms.cast.framework.CastContext")
            val castCtx = castContextClass
                .getMethod("getSharedInstance", Context::class.java)
                .invoke(null, ctx.applicationContext)
            val sessionManager = castContextClass.getMethod("getSessionManager").invoke(castCtx)
            // The true argument is `SessionManager.endCurrentSession`'s stopCasting flag, which
            // also stops playback on the receiver.
            sessionManager.javaClass.getMethod("endCurrentSession", Boolean::class.java).invoke(sessionManager, true)
        } catch (e: ClassNotFoundException) {
            Log.d("BBPlayerState", "endCastSession: Cast SDK not available")
        } catch (e: Exception) {
            Log.e("BBPlayerState", "endCastSession failed", e)
        }
    }

    fun showCastPicker() {
        val view = playerView ?: return
        // `getIdentifier` returns 0 when no id with that name exists in the app package. In that
        // case, or when the view hierarchy has no such view, nothing is clicked.
        val resId = view.resources.getIdentifier("exo_cast_button", "id", view.context.packageName)
        val castButton = if (resId != 0) view.findViewById<View>(resId) else null
        castButton?.performClick()
    }

    /**
     * Each callback writes state on the thread the player view calls it from. Callbacks with empty
     * bodies have no effect here.
     */
    internal val delegate = object : BBNativePlayerViewDelegate {
        override fun didSetupWithJsonUrl(playerView: BBNativePlayerView, url: String?) {
            jsonUrl = url
            isReady = true
        }

        override fun didFailWithError(playerView: BBNativePlayerView, error: String?) {
            this@BBPlayerState.error = error
        }

        override fun didTriggerApiReady(playerView: BBNativePlayerView) {}

        override fun didTriggerPlaying(playerView: BBNativePlayerView) {
            // Only the clock restarts here; `lastKnownTime` is kept so the estimate continues from
            // the last position.
            playbackStartTimestamp = System.currentTimeMillis()
            isPlaying = true
        }

        override fun didTriggerPause(playerView: BBNativePlayerView) {
            // Must run while `isPlaying` is still true. Otherwise `currentTime` returns
            // `lastKnownTime` unchanged and the time played since the clock started is lost.
            lastKnownTime = currentTime
            playbackStartTimestamp = 0L
            isPlaying = false
        }

        override fun didTriggerPlay(playerView: BBNativePlayerView) {}

        override fun didTriggerEnded(playerView: BBNativePlayerView) {
            // Pins the position to the duration so a finished clip reads as fully watched.
            lastKnownTime = duration
            playbackStartTimestamp = 0L
            isPlaying = false
        }

        override fun didTriggerSeeking(playerView: BBNativePlayerView) {}

        override fun didTriggerSeeked(playerView: BBNativePlayerView, seekOffset: Double?) {
            // The offset is taken as the new absolute position, with null treated as 0. The clock
            // restarts only when already playing, so a seek while paused leaves it stopped.
            lastKnownTime = seekOffset ?: 0.0
            playbackStartTimestamp = if (isPlaying) System.currentTimeMillis() else 0L
        }

        override fun didTriggerPhaseChange(playerView: BBNativePlayerView, phaseObj: Phase?) {
            phase = phaseObj
        }

        override fun didTriggerStateChange(playerView: BBNativePlayerView, stateObj: State?) {
            state = stateObj
        }

        override fun didTriggerDurationChange(playerView: BBNativePlayerView, durationValue: Double?) {
            // A null duration becomes 0.0, which makes `currentTime` cap at 0 while playing.
            duration = durationValue ?: 0.0
        }

        override fun didTriggerVolumeChange(playerView: BBNativePlayerView, volumeValue: Double?) {
            volume = volumeValue ?: 1.0
        }

        override fun didTriggerFullscreen(playerView: BBNativePlayerView) {
            isFullscreen = true
        }

        override fun didTriggerRetractFullscreen(playerView: BBNativePlayerView) {
            isFullscreen = false
        }

        override fun didTriggerMediaClipLoaded(playerView: BBNativePlayerView, clip: MediaClip?) {
            // A newly loaded clip starts the position estimate from zero with the clock stopped.
            lastKnownTime = 0.0
            playbackStartTimestamp = 0L
            clipData = clip
        }

        override fun didTriggerProjectLoaded(playerView: BBNativePlayerView, project: Project?) {
            projectData = project
        }

        override fun didTriggerModeChange(playerView: BBNativePlayerView, modeValue: String?) {
            mode = modeValue
        }

        override fun didTriggerAdStarted(playerView: BBNativePlayerView) {
            isAdPlaying = true
        }

        override fun didTriggerAdFinished(playerView: BBNativePlayerView) {
            isAdPlaying = false
        }

        // Both this callback and the ad-finished callback clear the flag; only ad-started sets it.
        override fun didTriggerAllAdsCompleted(playerView: BBNativePlayerView) {
            isAdPlaying = false
        }
    }
}

/**
 * Creates and remembers a [BBPlayerState] instance that persists across recompositions.
 *
 * This composable provides a convenient way to create and manage player state that will
 * survive recompositions but be recreated if the composable leaves the composition.
 *
 * @return A remembered instance of [BBPlayerState] that will persist across recompositions
 * @see BBPlayerState
 */
@Composable
fun rememberBBPlayerState(): BBPlayerState {
    // `remember` has no keys, so the same instance survives every recomposition and is replaced
    // only when this call leaves the composition.
    return remember { BBPlayerState() }
}
