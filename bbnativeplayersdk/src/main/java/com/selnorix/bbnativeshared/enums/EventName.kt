/*
 * Bus events; the mute pair carries no data, the rest a map.
 */
package com.selnorix.bbnativeshared.enums

enum class EventName {
    bb_embed_loaded,
    bb_playout_changed,
    bb_mediaclip_loaded,
    subtitleTracksChanged,
    bb_master_mute,
    bb_master_unmute
}
