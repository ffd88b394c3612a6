/*
 * Callbacks that BBNativePlayer makes through its report helper; none has a default body, so an
 * implementation must define them all. They come in fixed groups. A clip load sends clip loaded,
 * duration, phase MAIN and state PAUSED. A play sends state PLAYING, play and playing. A failed
 * load sends the error, then state ERROR.
 */
package com.selnorix.bbnativeplayersdk

import com.selnorix.bbnativeshared.enums.Phase
import com.selnorix.bbnativeshared.enums.State
import com.selnorix.bbnativeshared.model.MediaClip
import com.selnorix.bbnativeshared.model.Project

/** What a [BBNativePlayerView] reports, on the main thread. */
interface BBNativePlayerViewDelegate {
    fun didSetupWithJsonUrl(playerView: BBNativePlayerView, url: String?)
    fun didFailWithError(playerView: BBNativePlayerView, error: String?)
    fun didTriggerApiReady(playerView: BBNativePlayerView)
    fun didTriggerPlaying(playerView: BBNativePlayerView)
    fun didTriggerPause(playerView: BBNativePlayerView)
    fun didTriggerPlay(playerView: BBNativePlayerView)
    fun didTriggerEnded(playerView: BBNativePlayerView)
    fun didTriggerSeeking(playerView: BBNativePlayerView)
    /**
     * The position after clamping, not the offset asked for.
     */
    fun didTriggerSeeked(playerView: BBNativePlayerView, seekOffset: Double?)
    fun didTriggerPhaseChange(playerView: BBNativePlayerView, phaseObj: Phase?)
    fun didTriggerStateChange(playerView: BBNativePlayerView, stateObj: State?)
    fun didTriggerDurationChange(playerView: BBNativePlayerView, durationValue: Double?)
    /**
     * 0.0 on mute; the kept volume on unmute.
     */
    fun didTriggerVolumeChange(playerView: BBNativePlayerView, volumeValue: Double?)
    fun didTriggerFullscreen(playerView: BBNativePlayerView)
    fun didTriggerRetractFullscreen(playerView: BBNativePlayerView)
    fun didTriggerMediaClipLoaded(playerView: BBNativePlayerView, clip: MediaClip?)
    fun didTriggerProjectLoaded(playerView: BBNativePlayerView, project: Project?)
    /**
     * Either "fullscreen" or "inline".
     */
    fun didTriggerModeChange(playerView: BBNativePlayerView, modeValue: String?)
    fun didTriggerAdStarted(playerView: BBNativePlayerView)
    fun didTriggerAdFinished(playerView: BBNativePlayerView)
    fun didTriggerAllAdsCompleted(playerView: BBNativePlayerView)
}
