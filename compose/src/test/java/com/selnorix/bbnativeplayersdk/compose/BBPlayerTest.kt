package com.selnorix.bbnativeplayersdk.compose

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.selnorix.bbnativeshared.enums.Phase
import com.selnorix.bbnativeshared.enums.State
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BBPlayerTest {
    companion object {
        private lateinit var server: Process
        private lateinit var base: String

        // The content server stand-in, on a free port that it prints.
        @BeforeClass @JvmStatic
        fun startServer() {
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/ContentServer.java", "0", "../stubs/data").start()
            base = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }

    private val state = BBPlayerState()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val player get() = state.playerView!!.player!!

    private fun show(playout: String = "default") {
        activity.setContent { BBPlayer("$base/p/$playout/c/1001.json", state = state) }
        waitFor { state.clipData != null }
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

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
        state.loadWithContentIdAndType("3001", "pj", autoPlay = false)
        waitFor { state.clipData?.id == "1003" }
        assertEquals("Lowlands", state.projectData?.title)
        state.loadWithContentIdAndType("2001", "L", autoPlay = false)
        waitFor { state.clipData?.id == "1002" }
        state.loadWithContentIdAndType("1001", "video", autoPlay = false)
        waitFor { state.clipData?.id == "1001" }
        state.loadClip("1002", autoPlay = false, seekTo = 4)
        waitFor { state.clipData?.id == "1002" }
        assertEquals(4.0, state.currentTime, 0.0)
    }

    @Test
    fun failedLoadReachesError() {
        show()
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
        player.subtitleManager.setUserSelectedTextTrackIsoCode("en")
        state.loadClip("1002", autoPlay = false)
        waitFor { state.clipData?.id == "1002" }
        assertEquals("t3", player.selectedSubtitleId)
    }
}
