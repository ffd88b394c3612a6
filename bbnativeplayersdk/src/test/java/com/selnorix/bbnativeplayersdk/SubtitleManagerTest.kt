/*
 * Drives SubtitleManager only through the bus and the master controller, with a Recorder in place
 * of the player, and checks which track id it asks for. Each load clears the recorded calls, then
 * dispatches an embed, a clip and its track list in that order, so null means no request during
 * that load. The main looper is idled before each reading, so requests the manager posts there are
 * counted.
 */
package com.selnorix.bbnativeplayersdk

import android.os.Looper
import com.selnorix.bbnativeshared.controller.EventBus
import com.selnorix.bbnativeshared.controller.MasterController
import com.selnorix.bbnativeshared.enums.EventName
import com.selnorix.bbnativeshared.interfaces.MediaControllerInterface
import com.selnorix.bbnativeshared.model.EmbedObject
import com.selnorix.bbnativeshared.model.MediaClip
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SubtitleManagerTest {
    // Stands for the player: records each setSubtitle and answers as told.
    private class Recorder : MediaControllerInterface {
        val calls = mutableListOf<String>()
        var answer = true
        override fun setSubtitle(id: String): Boolean { calls += id; return answer }
    }

    private val bus = EventBus()
    private val master = MasterController(bus)
    private val mc = Recorder()
    private val manager = SubtitleManager(bus, mc, master).apply { setContext(RuntimeEnvironment.getApplication()) }
    /**
     * Ids 1 to 4: eng, en-US, nl marked default, and fr with status draft.
     */
    private val tracks = "[{id:'1',isocode:'eng'},{id:'2',isocode:'en-US'},{id:'3',isocode:'nl',default:'true'},{id:'4',isocode:'fr',status:'draft'}]"
    private var clip: MediaClip? = null

    // Sends an embed with this playout, then a clip with these tracks; answers the track selected.
    private fun load(playout: String, subs: String = tracks): String? {
        mc.calls.clear()
        bus.dispatch(EventName.bb_embed_loaded, mapOf("embedObject" to EmbedObject(JSONObject("{playout:{$playout}}"))))
        clip = MediaClip(JSONObject("{subtitles:$subs}"))
        bus.dispatch(EventName.bb_mediaclip_loaded, mapOf("clipData" to clip))
        bus.dispatch(EventName.subtitleTracksChanged, mapOf("subtitles" to clip!!.subtitles))
        return selected()
    }

    private fun selected(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return mc.calls.lastOrNull()
    }

    @Test
    fun playoutDefaultsPickTheTrack() {
        // With the default locale English, 'Automatic' is expected to pick en-US over eng.
        Locale.setDefault(Locale.ENGLISH)
        assertEquals("2", load("defaultSubtitle:'Automatic'"))
        // No track here is German.
        Locale.setDefault(Locale.GERMAN)
        // With no playout setting, the track marked default is expected. On the next clip, which
        // has no default track, the first track is expected.
        assertEquals("3", load(""))
        assertEquals("1", load("", "[{id:'1',isocode:'eng'},{id:'2',isocode:'sv'}]"))
        assertEquals("3", load("defaultSubtitle:'Default Language'"))
        assertEquals("off", load("defaultSubtitle:'none'"))
        // enableSubtitlesByDefault 'false' outweighs a defaultSubtitle that matches.
        assertEquals("off", load("enableSubtitlesByDefault:'false',defaultSubtitle:'nl'"))
        assertEquals("3", load("defaultSubtitle:'nl'"))
        // Codes are expected to match regardless of case.
        assertEquals("2", load("defaultSubtitle:'en-us'"))
        // No request at all is expected for fr, whose only track has status draft.
        assertNull(load("defaultSubtitle:'fr'"))
    }

    @Test
    fun onlyIfMutedFollowsTheMasterMute() {
        // Unmuted, the only-if-muted default gives off. Muting selects nl, and unmuting turns it
        // off again.
        assertEquals("off", load("defaultSubtitle:'nl',defaultSubtitleOnlyIfMuted:'true'"))
        master.muted = true
        assertEquals("3", selected())
        master.muted = false
        assertEquals("off", selected())
    }

    @Test
    fun storedCodeWinsOnClipLoad() {
        // Stored lowercased, the code then beats the playout's nl. On a clip with only de, nothing
        // is requested.
        manager.setUserSelectedTextTrackIsoCode("EN-us")
        assertEquals("en-us", manager.getUserSelectedTextTrackIsoCode())
        assertEquals("2", load("defaultSubtitle:'nl'"))
        assertNull(load("defaultSubtitle:'nl'", "[{id:'5',isocode:'de'}]"))
        // An empty code reads back as "dis". After it and null, the next load is expected to turn
        // subtitles off despite nl.
        manager.setUserSelectedTextTrackIsoCode("")
        assertEquals("dis", manager.getUserSelectedTextTrackIsoCode())
        manager.setUserSelectedTextTrackIsoCode(null)
        assertEquals("off", load("defaultSubtitle:'nl'"))
    }

    @Test
    fun refusedSelectionRetriesAndDestructStops() {
        // The player refuses here. A later track-list event is expected to retry the same track,
        // giving two requests for 3.
        mc.answer = false
        assertEquals("3", load("defaultSubtitle:'nl'"))
        mc.answer = true
        bus.dispatch(EventName.subtitleTracksChanged, mapOf("subtitles" to clip!!.subtitles))
        selected()
        assertEquals(listOf("3", "3"), mc.calls)
        // After destruct, loads cause no requests.
        manager.__destruct()
        assertNull(load("defaultSubtitle:'nl'"))
    }
}
