/*
 * Plays content without decoding any media. A load fetches and parses the JSON on its own thread
 * and posts the answer to the main looper, where onAnswer feeds the bus and the delegate before
 * loadClip resets the per-clip state. Playback is a clock kept in position and startedAt, with the
 * atEnd runnable posted for the moment the remaining length runs out. onEnd either leaves the
 * preroll for the clip or moves a list on to its next clip. Load answers and the end timer both
 * run through one main-looper handler, and play and seek do nothing until a first answer has set a
 * clip.
 */
package com.selnorix.bbnativeplayersdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.selnorix.bbnativeshared.controller.EventBus
import com.selnorix.bbnativeshared.controller.MasterController
import com.selnorix.bbnativeshared.enums.EventName
import com.selnorix.bbnativeshared.enums.Phase
import com.selnorix.bbnativeshared.enums.State
import com.selnorix.bbnativeshared.interfaces.MediaControllerInterface
import com.selnorix.bbnativeshared.model.EmbedObject
import com.selnorix.bbnativeshared.model.MediaClip
import com.selnorix.bbnativeshared.model.Playout
import org.json.JSONObject
import java.net.URL

/**
 * The player behind [BBNativePlayerView.player]. It fetches content JSON on a background thread and
 * reports to the view's delegate on the main thread. No video is decoded or drawn: the position runs
 * on the player's own clock, over the clip's length from its JSON.
 */
class BBNativePlayer internal constructor(private val view: BBNativePlayerView, private val jsonUrl: String) : MediaControllerInterface {
    /**
     * Both the posted load answers and the end timer go through this handler, so destroy can drop
     * all of them with one removeCallbacksAndMessages call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val eventBus = EventBus()
    private val masterController = MasterController(eventBus)
    /**
     * Shares this player's bus and master controller, so it hears the events dispatched below and
     * the mute changes. It gets the player itself as the MediaControllerInterface whose
     * setSubtitle it calls.
     */
    val subtitleManager = SubtitleManager(eventBus, this, masterController).apply { setContext(view.context) }

    // Later loads fetch "<the jsonUrl up to and with /p/<playout>/>c|l|pj/<id>.json".
    private val baseUrl = Regex(".*/p/[^/]+/").find(jsonUrl)?.value ?: jsonUrl
    /**
     * Set by destroy. A load thread that finishes afterwards still posts its answer, and this flag
     * makes that answer do nothing.
     */
    private var destroyed = false
    /**
     * Replaced only by an answer that carries a playout, so clips loaded later by id keep the
     * embed's playout and its preroll.
     */
    private var playout: Playout? = null
    private var clips: List<MediaClip> = emptyList()
    /**
     * The position of clip in clips; onEnd loads index + 1 while that is still inside the list.
     */
    private var index = 0
    /**
     * Null before the first answer and after unload; play and seek return early while it is.
     */
    private var clip: MediaClip? = null
    /**
     * Null means no track. It is changed only by setSubtitle and cleared on every clip load.
     */
    var selectedSubtitleId: String? = null
        private set

    // The clock: the position in seconds when it last stopped or started, and the uptime it started at
    // (0 while stopped).
    private var position = 0.0
    private var startedAt = 0L
    /**
     * One shared instance, so removeCallbacks in stopClock cancels exactly the pending end that
     * startClock posted.
     */
    private val atEnd = Runnable { onEnd() }
    /**
     * The volume last set; setMuted leaves it as it is.
     */
    private var volume = 1.0
    /**
     * Set on each clip load when the playout has a preroll, and cleared by the first play after
     * it, so the ad plays once per clip.
     */
    private var prerollDue = false
    /**
     * True while the preroll plays. length() then measures the preroll, so the clock, the end
     * timer and seek clamping all follow the ad.
     */
    private var inAd = false
    /**
     * The clip position saved as the preroll starts. For example, a load with seekTo 4 and
     * autoPlay plays the ad from 0, then onEnd resumes the clip at 4.
     */
    private var clipStart = 0.0

    /**
     * The first load is the embed load, and only it reports setup and API ready. Its LOADING
     * report reaches no delegate, because the view builds this player before any delegate can be
     * assigned.
     */
    init {
        load(jsonUrl, "embed", false, null, null, true)
    }

    /**
     * The delegate is read at each report. A delegate set after construction receives every later
     * report, and with none set the report is dropped.
     */
    private fun report(call: BBNativePlayerViewDelegate.() -> Unit) {
        view.delegate?.call()
    }

    /**
     * For example, from a jsonUrl ending in /p/default/c/1001.json, clip 1002 is fetched from the
     * same start ending in /p/default/c/1002.json. With no /p/<playout>/ in the jsonUrl, the whole
     * jsonUrl is the prefix.
     */
    fun loadWithClipId(clipId: String, initiator: String, autoPlay: Boolean, seekTo: Number?, context: Map<String, Any>?) =
        load("${baseUrl}c/$clipId.json", initiator, autoPlay, seekTo, context)

    fun loadWithClipListId(clipListId: String, initiator: String, autoPlay: Boolean, seekTo: Number?, context: Map<String, Any>?) =
        load("${baseUrl}l/$clipListId.json", initiator, autoPlay, seekTo, context)

    fun loadWithProjectId(projectId: String, initiator: String, autoPlay: Boolean, seekTo: Number?, context: Map<String, Any>?) =
        load("${baseUrl}pj/$projectId.json", initiator, autoPlay, seekTo, context)

    /**
     * LOADING is reported at once, then a fresh thread fetches. Nothing cancels an earlier load,
     * so the answers of overlapping loads each apply in the order they arrive.
     */
    private fun load(url: String, initiator: String, autoPlay: Boolean, seekTo: Number?, context: Map<String, Any>?, embed: Boolean = false) {
        report { didTriggerStateChange(view, State.LOADING) }
        Thread {
            // Any failure lands here: a network error, an HTTP error status such as 404, or text
            // that isn't a JSON object.
            val answer = runCatching { EmbedObject(JSONObject(URL(url).readText())) }
            handler.post {
                if (destroyed) return@post
                // A failure reports the exception's toString as the error, then the ERROR state;
                // the current clip, if any, stays loaded.
                answer.onSuccess { onAnswer(it, initiator, autoPlay, seekTo, context, embed) }.onFailure {
                    report { didFailWithError(view, it.toString()); didTriggerStateChange(view, State.ERROR) }
                }
            }
        }.start()
    }

    /**
     * The order is fixed. First come the embed event, setup and API ready (embed load only), then
     * the playout, then the project, then the first clip. An answer without clips empties the
     * list, but loadClip(0) then finds nothing to load.
     */
    private fun onAnswer(answer: EmbedObject, initiator: String, autoPlay: Boolean, seekTo: Number?, context: Map<String, Any>?, embed: Boolean) {
        if (embed) {
            eventBus.dispatch(EventName.bb_embed_loaded, mapOf("embedObject" to answer))
            report { didSetupWithJsonUrl(view, jsonUrl); didTriggerApiReady(view) }
        }
        answer.playoutData?.let {
            playout = it
            eventBus.dispatch(EventName.bb_playout_changed, mapOf("playoutData" to it))
        }
        answer.projectData?.let { report { didTriggerProjectLoaded(view, it) } }
        clips = answer.clips
        loadClip(0, initiator, autoPlay, seekTo, context)
    }

    // A clip list or project plays its clips in order: each clip's end loads the next.
    private fun loadClip(i: Int, initiator: String, autoPlay: Boolean, seekTo: Number?, context: Map<String, Any>?) {
        // Stopping first cancels the old clip's end timer, so it can't fire onEnd for the new
        // clip.
        pause()
        // An index past the list, such as 0 of an empty one, returns here after the pause and
        // leaves the previous clip, index and position in place.
        val c = clips.getOrNull(i) ?: return
        index = i
        clip = c
        position = 0.0
        inAd = false
        // The preroll is owed again for every clip, including each clip of a list.
        prerollDue = playout?.preroll != null
        // Cleared before the events below, so a selection the subtitle manager makes in answer to
        // them survives.
        selectedSubtitleId = null
        eventBus.dispatch(EventName.bb_mediaclip_loaded, mapOf("clipData" to c, "initiator" to initiator, "context" to context))
        report {
            didTriggerMediaClipLoaded(view, c)
            didTriggerDurationChange(view, c.length)
            didTriggerPhaseChange(view, Phase.MAIN)
            didTriggerStateChange(view, State.PAUSED)
        }
        // Sent after the delegate hears of the clip; an absent track list goes out as empty.
        eventBus.dispatch(EventName.subtitleTracksChanged, mapOf("subtitles" to c.subtitles.orEmpty()))
        // Because this comes before play, a preroll saves the seek target as clipStart. The target
        // is clamped to the clip's length, so seekTo 25 on a 10 s clip starts at 10.
        seekTo?.let { seek(it.toDouble()) }
        if (autoPlay) play()
    }

    /**
     * Without a clip, only "off" is taken. Otherwise the id must belong to the current clip's
     * tracks: "t9" on a clip with t1 and t2 returns false and keeps the old choice. Nothing is
     * reported to the delegate or the bus.
     */
    override fun setSubtitle(id: String): Boolean {
        if (id != "off" && clip?.subtitles.orEmpty().none { it.id == id }) return false
        selectedSubtitleId = id.takeIf { it != "off" }
        return true
    }

    // ---- the clock -------------------------------------------------------------

    private fun length() = (if (inAd) playout?.preroll else clip)?.length ?: 0.0

    // The play position in seconds.
    private val currentTime: Double
        get() = if (startedAt == 0L) position else minOf(position + (SystemClock.uptimeMillis() - startedAt) / 1000.0, length())

    /**
     * Callers stop the clock first (play checks startedAt, seek calls stopClock), or a second end
     * would be posted. The end is due after the remaining time: with length 10 and position 6,
     * atEnd runs 4000 ms later. A length of 0 ends at once.
     */
    private fun startClock() {
        startedAt = SystemClock.uptimeMillis()
        handler.postDelayed(atEnd, ((length() - position) * 1000).toLong())
    }

    private fun stopClock() {
        // Read before startedAt is cleared, since currentTime uses it. The reading is capped at
        // length(), so a late timer never leaves position past the end. Called while stopped, this
        // changes nothing.
        position = currentTime
        startedAt = 0L
        handler.removeCallbacks(atEnd)
    }

    private fun onEnd() {
        stopClock()
        // The end of the preroll. The clip goes on from the saved clipStart, and play won't start
        // the ad again because prerollDue is already false.
        if (inAd) {
            inAd = false
            position = clipStart
            report { didTriggerAdFinished(view); didTriggerAllAdsCompleted(view); didTriggerPhaseChange(view, Phase.MAIN) }
            play()
            return
        }
        // Position stays at the clip's length, so a play now posts a zero delay and ends again at
        // once. A list goes on to its next clip with autoplay and initiator "playlist"; after its
        // last clip, nothing more loads.
        report { didTriggerEnded(view); didTriggerPhaseChange(view, Phase.EXIT); didTriggerStateChange(view, State.PAUSED) }
        if (index + 1 < clips.size) loadClip(index + 1, "playlist", true, null, null)
    }

    // ---- commands --------------------------------------------------------------

    fun play() {
        // Does nothing without a clip or while the clock runs, so a repeated play neither reports
        // nor posts a second end.
        if (clip == null || startedAt != 0L) return
        // The playout's preroll plays as an ad before the clip's first play.
        if (prerollDue) {
            prerollDue = false
            inAd = true
            clipStart = position
            position = 0.0
            report { didTriggerAdStarted(view); didTriggerPhaseChange(view, Phase.PRE) }
        }
        startClock()
        // Reported after the clock starts, and after the ad's start reports when a preroll begins.
        report { didTriggerStateChange(view, State.PLAYING); didTriggerPlay(view); didTriggerPlaying(view) }
    }

    fun pause() {
        // While stopped, this returns silently, which lets loadClip and unload call it without
        // sending pause reports.
        if (startedAt == 0L) return
        stopClock()
        report { didTriggerPause(view); didTriggerStateChange(view, State.PAUSED) }
    }

    /** Seeks to [offset] seconds, or by [offset] from the position now when [relative]. */
    fun seek(offset: Double, relative: Boolean = false) {
        // Without a clip, nothing is reported.
        if (clip == null) return
        report { didTriggerSeeking(view) }
        val playing = startedAt != 0L
        stopClock()
        // A relative seek counts from the time just frozen by stopClock. The result is clamped to
        // 0..length(), so -10 at 3 s gives 0. During a preroll, length() is the ad's, so this
        // moves inside the ad.
        position = (if (relative) position + offset else offset).coerceIn(0.0, length())
        // Restarting reposts the end for the new remainder, so a seek to the end while playing
        // ends at once.
        if (playing) startClock()
        report { didTriggerSeeked(view, position) }
    }

    fun setVolume(volume: Double) {
        this.volume = volume
        report { didTriggerVolumeChange(view, volume) }
    }

    // Unmuting brings back the volume from before the mute.
    fun setMuted(muted: Boolean) {
        // The master controller dispatches on the bus only when the flag changes, but the delegate
        // is told on every call, repeated ones included.
        masterController.muted = muted
        report { didTriggerVolumeChange(view, if (muted) 0.0 else volume) }
    }

    fun enterFullScreen() = setFullScreen(true)

    fun exitFullScreen() = setFullScreen(false)

    // The host's action bar and the system bars are hidden, so the player can fill the screen.
    private fun setFullScreen(on: Boolean) {
        // When the context gives no activity, the bars are left alone, yet the delegate below
        // still hears of the mode change.
        view.context.findFragmentActivity()?.run {
            val bars = WindowCompat.getInsetsController(window, window.decorView)
            if (on) {
                hideActionBarIfPossible()
                bars.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                showActionBarIfPossible()
                bars.show(WindowInsetsCompat.Type.systemBars())
            }
        }
        report {
            if (on) didTriggerFullscreen(view) else didTriggerRetractFullscreen(view)
            didTriggerModeChange(view, if (on) "fullscreen" else "inline")
        }
    }

    fun unload() {
        // Afterwards, play and seek return early until a new load gives a clip. The playout is
        // kept, so clips loaded later still get its preroll.
        pause()
        clip = null
        clips = emptyList()
        position = 0.0
        report { didTriggerStateChange(view, State.IDLE) }
    }

    internal fun destroy() {
        // Set first, so an answer that a still-running load thread posts later is ignored. The
        // handler call below drops answers already queued and any pending end.
        destroyed = true
        stopClock()
        handler.removeCallbacksAndMessages(null)
        subtitleManager.__destruct()
    }

    /** Whether a Cast session is connected. The Cast SDK is optional, so it is reached through reflection. */
    val isCasting: Boolean
        get() = try {
            // Any failure along this chain is caught below and reads as not casting: the class
            // absent, a method missing, or an exception inside a call. A null current session also
            // gives false.
            val castContextClass = Class.forName("com.google.android.gms.cast.framework.CastContext")
            val castCtx = castContextClass.getMethod("getSharedInstance", Context::class.java).invoke(null, view.context.applicationContext)
            val sessionManager = castContextClass.getMethod("getSessionManager").invoke(castCtx)
            val session = sessionManager.javaClass.getMethod("getCurrentCastSession").invoke(sessionManager)
            session?.javaClass?.getMethod("isConnected")?.invoke(session) == true
        } catch (e: Exception) {
            false
        }
}
