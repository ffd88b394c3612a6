package com.selnorix.bbnativeplayersdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import com.selnorix.bbnativeshared.controller.MasterController
import com.selnorix.bbnativeshared.enums.EventName
import com.selnorix.bbnativeshared.interfaces.EventBusInterface
import com.selnorix.bbnativeshared.interfaces.EventListenerInterface
import com.selnorix.bbnativeshared.interfaces.MediaControllerInterface
import com.selnorix.bbnativeshared.model.EmbedObject
import com.selnorix.bbnativeshared.model.MediaClip
import com.selnorix.bbnativeshared.model.Playout
import com.selnorix.bbnativeshared.model.Subtitle
import java.util.Locale

/**
 * Manages subtitle track behavior: defaults, auto-selection, and user preference persistence.
 *
 * Listens for bb_embed_loaded, bb_mediaclip_loaded, bb_playout_changed and
 * subtitleTracksChanged events. Stores playout-level subtitle
 * defaults, applies default subtitle selection when tracks become available, and persists
 * user selections to default SharedPreferences.
 *
 * Call [setContext] to wire up persistence. Call [__destruct] to tear down.
 */
class SubtitleManager(
    private var _eventBus: EventBusInterface?,
    private var _mediaController: MediaControllerInterface?,
    private var _masterController: MasterController?
) : EventListenerInterface {

    companion object {
        private const val USER_SELECTED_TEXTTRACK_ISOCODE_KEY = "bb.userSelectedTextTrackIsoCode"

        // Normalize a stored isoCode to "<lower>" or "dis" when null/empty
        internal fun _coerceStoredIso(isoCode: String?): String {
            // "EN-us" becomes "en-us"; null and "" become "dis".
            val normalized = isoCode?.lowercase()
            return if (!normalized.isNullOrEmpty()) normalized else "dis"
        }

        // Match stored isoCode to a subtitle: case-insensitive, exact first then primary-tag fallback
        // (so "en" resolves to "en-US" if exact "en" missing, and vice versa).
        internal fun _matchByIsoCode(subtitles: List<Subtitle>, iso: String): Subtitle? {
            val target = iso.lowercase()
            val targetPrimary = target.substringBefore('-')
            var primaryMatch: Subtitle? = null
            for (s in subtitles) {
                // Subtitles without an isocode are skipped.
                val candidate = (s.isocode ?: continue).lowercase()
                if (candidate == target) return s
                // Only the first primary-tag hit is kept, and a later exact hit still wins. For
                // target "en", [en-GB, en] returns "en".
                if (primaryMatch == null && candidate.substringBefore('-') == targetPrimary) primaryMatch = s
            }
            return primaryMatch
        }
    }

    enum class ApplyContext { CLIP_LOAD, REAPPLY }

    private val _mainHandler = Handler(Looper.getMainLooper())
    private var _prefs: SharedPreferences? = null

    // Playout-scoped defaults
    private var _enableSubtitlesByDefault: Boolean? = null
    private var _defaultSubtitle: String = "Automatic"
    private var _defaultSubtitleOnlyIfMuted: Boolean? = null
    private var _clipSubtitles: List<Subtitle> = emptyList()
    private var _playableSubtitles: List<Subtitle> = emptyList()

    // Last setSubtitle id we applied; used to idempotency-skip re-applies with no change.
    private var _lastAppliedId: String? = null

    init {
        _eventBus?.addEventlistener(this)
    }

    fun setContext(context: Context) {
        // The application context avoids holding on to an activity.
        _prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    }

    fun __destruct() {
        _eventBus?.removeEventlistener(this)
        // Drops setSubtitle calls that were posted but have not run yet.
        _mainHandler.removeCallbacksAndMessages(null)
        _eventBus = null
        _mediaController = null
        _masterController = null
        _prefs = null
        _enableSubtitlesByDefault = null
        _defaultSubtitle = "Automatic"
        _defaultSubtitleOnlyIfMuted = null
        _clipSubtitles = emptyList()
        _playableSubtitles = emptyList()
        _lastAppliedId = null
    }

    // ---- private methods -------------------------------------------------------

    private fun _ingestPlayoutData(playout: Playout) {
        // A present value other than "true" (any case) means false. An absent field keeps the
        // previous value.
        playout.enableSubtitlesByDefault?.let { _enableSubtitlesByDefault = it.equals("true", ignoreCase = true) }
        // An empty string falls back to "Automatic".
        playout.defaultSubtitle?.let { _defaultSubtitle = it.ifEmpty { "Automatic" } }
        playout.defaultSubtitleOnlyIfMuted?.let { _defaultSubtitleOnlyIfMuted = it.equals("true", ignoreCase = true) }
    }

    private fun _ingestOpts(opts: EmbedObject?) {
        if (opts?.playoutData != null) {
            _ingestPlayoutData(opts.playoutData)
            _applyDefaults()
        }
    }

    private fun _onPlayoutChanged(payload: Map<String, Any?>?) {
        // The new values take effect only on the next apply; nothing is reapplied here.
        val playoutData = payload?.get("playoutData") as? Playout ?: return
        _ingestPlayoutData(playoutData)
    }

    private fun _applyDefaults(context: ApplyContext = ApplyContext.CLIP_LOAD) {
        // Nothing is applied until playable tracks exist. subtitleTracksChanged calls this again
        // once they arrive.
        if (_playableSubtitles.isEmpty()) return

        // Stored user preference first
        val storedIso = getUserSelectedTextTrackIsoCode()
        if (storedIso != null) {
            // The stored code must exist on the clip. The actual selection then matches against
            // the playable tracks, and applies nothing if none match.
            if (storedIso != "dis" && _findClipSubtitle(storedIso) != null) {
                _selectByIsoCode(storedIso)
                return
            }

            // On CLIP_LOAD keep the stored choice (turning subtitles off for "dis");
            // on REAPPLY fall through to the playout defaults.
            if (context == ApplyContext.CLIP_LOAD) {
                // A stored code absent from this clip keeps the current track on CLIP_LOAD. Only
                // "dis" turns subtitles off.
                if (storedIso == "dis") _selectOff()
                return
            }
        }

        // Playout defaults
        if (!_shouldEnableSubtitles()) {
            _selectOff()
            return
        }

        if (_defaultSubtitle.lowercase() == "none") {
            _selectOff()
            return
        }

        // Only published subtitles count as default candidates.
        val candidates = _clipSubtitles.filter { (it.status ?: "published") == "published" }

        // Any other value, such as "fr", names a language, matched as a stored code is.
        val selectedIso: String? = when (_defaultSubtitle) {
            "Default Language" -> candidates.firstOrNull { _isDefault(it) }?.isocode
            "Automatic" -> {
                val userLang = Locale.getDefault().language.lowercase()
                _findAutomaticSubtitle(candidates, userLang)?.isocode
                    ?: candidates.firstOrNull { _isDefault(it) }?.isocode
                    ?: candidates.firstOrNull()?.isocode
            }
            else -> _matchByIsoCode(candidates, _defaultSubtitle)?.isocode
        }

        if (selectedIso != null) _selectByIsoCode(selectedIso)
    }

    private fun _shouldEnableSubtitles(): Boolean {
        // With no explicit flag, subtitles are enabled unless the default is "none".
        val enabled = _enableSubtitlesByDefault ?: (_defaultSubtitle.lowercase() != "none")
        if (!enabled) return false
        if (_defaultSubtitleOnlyIfMuted == true) {
            // With no master controller, the player counts as unmuted, so subtitles stay off.
            return _masterController?.muted == true
        }
        return true
    }

    private fun _isDefault(sub: Subtitle): Boolean = (sub.default ?: "").lowercase() == "true"

    private fun _findAutomaticSubtitle(subs: List<Subtitle>, userLang: String): Subtitle? {
        val lang = userLang.lowercase()
        return subs.firstOrNull { s ->
            val code = s.isocode?.lowercase()
            // For "en", this matches "en" and "en-US" but not "eng".
            code != null && (code == lang || code.startsWith("$lang-"))
        }
    }

    private fun _findClipSubtitle(isoCode: String): Subtitle? = _matchByIsoCode(_clipSubtitles, isoCode)

    private fun _selectByIsoCode(isoCode: String) {
        val match = _matchByIsoCode(_playableSubtitles, isoCode)
        match?.id?.let { _applySetSubtitle(it) }
    }

    private fun _selectOff() {
        _applySetSubtitle("off")
    }

    private fun _applySetSubtitle(id: String) {
        // Skip if we already applied exactly this id.
        if (_lastAppliedId == id) return
        // The id is recorded when the call is posted, not when it runs, so a repeat of the same id
        // that arrives before the post runs is dropped.
        _lastAppliedId = id
        // setSubtitle is always invoked on the main thread. If the media controller is gone by
        // then, nothing happens and the recorded id stays set.
        _mainHandler.post {
            val mc = _mediaController ?: return@post
            val success = mc.setSubtitle(id)
            if (!success) _lastAppliedId = null  // let a later trigger retry
        }
    }

    // ---- EventListenerInterface --------------------------------------------------

    override fun onEvent(eventType: EventName, data: Map<String, Any?>?) {
        when (eventType) {
            EventName.bb_embed_loaded -> {
                // Reset per embed so values from a previous playout don't carry over.
                _enableSubtitlesByDefault = null
                _defaultSubtitle = "Automatic"
                _defaultSubtitleOnlyIfMuted = null
                val opts = data?.get("embedObject") as? EmbedObject
                _ingestOpts(opts)
            }

            EventName.bb_playout_changed -> {
                _onPlayoutChanged(data)
            }

            EventName.bb_mediaclip_loaded -> {
                // Cleared first, so a clip without subtitles leaves no stale tracks.
                _clipSubtitles = emptyList()
                _playableSubtitles = emptyList()
                // Reset idempotency key so _applyDefaults' emitted setSubtitle isn't blocked across clip boundaries.
                _lastAppliedId = null
                val clipData = data?.get("clipData") as? MediaClip
                clipData?.subtitles?.let {
                    _clipSubtitles = it
                    _applyDefaults()
                }
            }

            EventName.subtitleTracksChanged -> {
                val subs = data?.get("subtitles") as? List<Subtitle>
                if (subs != null) {
                    // Ids are compared in order, so a reordering also triggers a reapply.
                    val prevIds = _playableSubtitles.map { it.id }
                    val newIds = subs.map { it.id }
                    _playableSubtitles = subs
                    // Skip when the track list is unchanged and a selection was already applied.
                    if (_lastAppliedId == null || prevIds != newIds) {
                        _applyDefaults()
                    }
                }
            }

            EventName.bb_master_mute, EventName.bb_master_unmute -> {
                if (_defaultSubtitleOnlyIfMuted == true) {
                    // Mute state changed; reset the key so _applyDefaults' emission isn't blocked.
                    _lastAppliedId = null
                    // REAPPLY lets a changed mute state reach the playout defaults even when a
                    // stored code blocks them on clip load.
                    _applyDefaults(ApplyContext.REAPPLY)
                }
            }

            else -> {}
        }
    }

    // ---- public API ---------------------------------------------------------

    fun getUserSelectedTextTrackIsoCode(): String? =
        _prefs?.getString(USER_SELECTED_TEXTTRACK_ISOCODE_KEY, null)

    // Normalizes to "<lower>", or "dis" when null/empty, on write.
    fun setUserSelectedTextTrackIsoCode(isoCode: String?) {
        // apply() writes asynchronously.
        _prefs?.edit()?.putString(USER_SELECTED_TEXTTRACK_ISOCODE_KEY, _coerceStoredIso(isoCode))?.apply()
    }
}
