/*
 * Runs BBPlayer in a Robolectric activity against a local HTTP content server, built from a data
 * folder, that starts before the class and stops after it. Loads really go over the network on the
 * player's thread, so waitFor idles the main looper until their answer has been handled. The
 * playback clock runs on the looper's paused clock instead. idleFor moves it forward along with
 * SystemClock.uptimeMillis and fires the player's end timer when due.
 */
package com.selnorix.bbnativeplayersdk.compose

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.cast.framework.CastContext
import com.selnorix.bbnativeshared.enums.Phase
import com.selnorix.bbnativeshared.enums.State
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BBPlayerTest {
    companion object {
        private lateinit var server: Process
        private lateinit var base: String

        // The content server stand-in, on a free port that it prints.
        @BeforeClass @JvmStatic
        fun startServer() {
            // Launched as a single source file with port 0. The first line it prints is read as
            // the chosen port, which blocks until the server is up. The paths are relative to the
            // test's working directory.
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/ContentServer.java", "0", "../stubs/data").start()
            base = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }

    /**
     * JUnit builds a new instance per test, so state and activity are fresh each time.
     */
    private val state = BBPlayerState()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Usable only between show() and destroy, since both links are asserted non-null.
     */
    private val player get() = state.playerView!!.player!!

    /**
     * The playout name picks the playout file the server reads. Clip 1001 is loaded first, and the
     * wait ends once the state holds its data.
     */
    private fun show(playout: String = "default") {
        activity.setContent { BBPlayer("$base/p/$playout/c/1001.json", state = state) }
        waitFor { state.clipData != null }
    }

    private fun waitFor(done: () -> Boolean) {
        // 500 polls of 10 ms give an answer about 5 s to arrive.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Time passes only through this, so between calls the clock stands still.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun showsThePlayerWithTheEmbed() {
        show()
        assertTrue(state.isReady)
        assertEquals("$base/p/default/c/1001.json", state.jsonUrl)
        assertEquals("Harbour", state.clipData?.title)
        assertEquals(10.0, state.duration, 0.0)
        assertEquals(Phase.MAIN, state.phase)
        assertEquals(State.PAUSED, state.state)
    }

    @Test
    fun loadsContentByIdAndType() {
        show()
        // The type strings "pj", "L" and "video" are expected to reach a project, a list and a
        // clip, each answer showing its first clip: 3001 starts with 1003, and 2001 with 1002.
        state.loadWithContentIdAndType("3001", "pj", autoPlay = false)
        waitFor { state.clipData?.id == "1003" }
        assertEquals("Lowlands", state.projectData?.title)
        state.loadWithContentIdAndType("2001", "L", autoPlay = false)
        waitFor { state.clipData?.id == "1002" }
        state.loadWithContentIdAndType("1001", "video", autoPlay = false)
        waitFor { state.clipData?.id == "1001" }
        state.loadClip("1002", autoPlay = false, seekTo = 4)
        waitFor { state.clipData?.id == "1002" }
        // Exact, because with the clock stopped the seek target is the position.
        assertEquals(4.0, state.currentTime, 0.0)
    }

    @Test
    fun failedLoadReachesError() {
        show()
        // 9999 isn't on the server, so the fetch fails with 404.
        state.loadClip("9999")
        waitFor { state.error != null }
        assertEquals(State.ERROR, state.state)
    }

    @Test
    fun playoutDefaultSubtitleIsSelected() {
        show()
        assertEquals("t2", player.selectedSubtitleId)
    }

    @Test
    fun storedSubtitleChoiceWinsOnTheNextClip() {
        show()
        // The stored choice is expected to outweigh the playout default on the next clip, picking
        // t3.
        player.subtitleManager.setUserSelectedTextTrackIsoCode("en")
        state.loadClip("1002", autoPlay = false)
        waitFor { state.clipData?.id == "1002" }
        assertEquals("t3", player.selectedSubtitleId)
    }

    @Test
    fun playbackRunsOnTheClock() {
        show()
        // Trace: play at 0, then 2 s pass. Seek to 5, then back 1 to 4. One more second gives 5;
        // pause, then forward 1 to exactly 6. The 4 s left then end the 10 s clip at 10, in EXIT.
        state.play()
        assertTrue(state.isPlaying)
        assertEquals(State.PLAYING, state.state)
        advance(2)
        state.seek(5.0)
        state.seekRelative(-1.0)
        assertEquals(4.0, state.currentTime, 0.5)
        advance(1)
        state.pause()
        assertFalse(state.isPlaying)
        assertEquals(State.PAUSED, state.state)
        state.seekRelative(1.0)
        assertEquals(6.0, state.currentTime, 0.0)
        state.play()
        advance(4)
        assertFalse(state.isPlaying)
        assertEquals(Phase.EXIT, state.phase)
        assertEquals(10.0, state.currentTime, 0.0)
        // The list is expected to autoplay. Within 6 s its first clip, 1002, ends, and onEnd moves
        // on to 1003, playing.
        state.loadWithContentIdAndType("2001", "cliplist")
        waitFor { state.clipData?.id == "1002" }
        advance(6)
        assertEquals("1003", state.clipData?.id)
        assertTrue(state.isPlaying)
    }

    @Test
    fun volumeAndMuteTurnTheMutedSubtitleOn() {
        show("ads")
        // With the ads playout, muting is expected to turn t1 on, and unmuting to turn it off with
        // the volume back at 0.5. The looper is idled because the choice lands after the call.
        state.setVolume(0.5)
        state.setMuted(true)
        assertTrue(state.isMuted)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("t1", player.selectedSubtitleId)
        state.setMuted(false)
        assertEquals(0.5, state.volume, 0.0)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(player.selectedSubtitleId)
    }

    @Test
    fun fullscreenHidesAndShowsTheActionBar() {
        show()
        state.enterFullScreen()
        assertTrue(state.isFullscreen)
        assertEquals("fullscreen", state.mode)
        assertFalse(activity.supportActionBar!!.isShowing)
        state.exitFullScreen()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(state.isFullscreen)
        assertEquals("inline", state.mode)
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun prerollPlaysBeforeTheClip() {
        show("ads")
        // The ads playout's preroll is expected to run 5 s in PRE before the clip plays on in
        // MAIN.
        state.play()
        assertTrue(state.isAdPlaying)
        assertEquals(Phase.PRE, state.phase)
        advance(5)
        assertFalse(state.isAdPlaying)
        assertEquals(Phase.MAIN, state.phase)
        assertTrue(state.isPlaying)
    }

    @Test
    fun unloadThenDestroy() {
        show()
        state.play()
        state.unload()
        assertFalse(state.isPlaying)
        assertEquals(State.IDLE, state.state)
        // After destroy, the view has no player, so the commands below change nothing.
        state.destroy()
        state.setVolume(0.2)
        state.play()
        assertNull(state.playerView!!.player)
        assertEquals(1.0, state.volume, 0.0)
        assertFalse(state.isPlaying)
    }

    @Test
    fun castSessionEndsThroughTheState() {
        show()
        assertFalse(state.isCasting)
        // Starting a session on the shared CastContext connects it, and the player's reflection
        // then sees it.
        CastContext.getSharedInstance(activity).sessionManager.startSession()
        assertTrue(state.isCasting)
        state.endCastSession()
        assertFalse(state.isCasting)
        // The host has no cast button, so the picker does nothing.
        state.showCastPicker()
    }
}
