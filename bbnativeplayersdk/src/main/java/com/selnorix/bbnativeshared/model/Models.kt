package com.selnorix.bbnativeshared.model

import org.json.JSONObject

// Each model is read from the content server's JSON; an absent field is null.

class EmbedObject(json: JSONObject) {
    val playoutData: Playout? = json.optJSONObject("playout")?.let(::Playout)
}

class Playout(json: JSONObject) {
    val enableSubtitlesByDefault: String? = json.optString("enableSubtitlesByDefault", null)
    val defaultSubtitle: String? = json.optString("defaultSubtitle", null)
    val defaultSubtitleOnlyIfMuted: String? = json.optString("defaultSubtitleOnlyIfMuted", null)
}

class MediaClip(json: JSONObject) {
    val subtitles: List<Subtitle>? = json.optJSONArray("subtitles")?.let { a -> List(a.length()) { Subtitle(a.getJSONObject(it)) } }
}

class Subtitle(json: JSONObject) {
    val id: String? = json.optString("id", null)
    val isocode: String? = json.optString("isocode", null)
    val status: String? = json.optString("status", null)
    val default: String? = json.optString("default", null)
}
