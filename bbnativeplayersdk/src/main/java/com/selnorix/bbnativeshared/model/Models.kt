/*
 * Every field is parsed once, in its constructor, from the org.json object, and EmbedObject builds
 * all the rest. An entry in clips or subtitles that is not an object throws, which fails the whole
 * answer.
 */
package com.selnorix.bbnativeshared.model

import org.json.JSONObject

// Each model is read from the content server's JSON; an absent field is null.

private fun <T> JSONObject.objects(name: String, read: (JSONObject) -> T): List<T>? =
    optJSONArray(name)?.let { a -> List(a.length()) { read(a.getJSONObject(it)) } }

// An answer of the content server: the playout, the clips to play in order and, for a project, the project.
class EmbedObject(json: JSONObject) {
    val playoutData: Playout? = json.optJSONObject("playout")?.let(::Playout)
    /**
     * Absent gives an empty list rather than null, so the player can index clips without a null
     * check.
     */
    val clips: List<MediaClip> = json.objects("clips", ::MediaClip).orEmpty()
    val projectData: Project? = json.optJSONObject("project")?.let(::Project)
}

class Playout(json: JSONObject) {
    /**
     * Flags are kept as text. optString turns a JSON true into "true", so a boolean and the string
     * 'true' read the same.
     */
    val enableSubtitlesByDefault: String? = json.optString("enableSubtitlesByDefault", null)
    val defaultSubtitle: String? = json.optString("defaultSubtitle", null)
    val defaultSubtitleOnlyIfMuted: String? = json.optString("defaultSubtitleOnlyIfMuted", null)
    /** The ad clip that plays before each clip, as the content server serves it. */
    val preroll: MediaClip? = json.optJSONObject("preroll")?.let(::MediaClip)
}

class MediaClip(json: JSONObject) {
    val id: String? = json.optString("id", null)
    val title: String? = json.optString("title", null)
    /** In seconds. */
    val length: Double = json.optDouble("length", 0.0)
    /**
     * Null when absent, unlike clips; the player reads it with orEmpty.
     */
    val subtitles: List<Subtitle>? = json.objects("subtitles", ::Subtitle)
}

class Subtitle(json: JSONObject) {
    val id: String? = json.optString("id", null)
    val isocode: String? = json.optString("isocode", null)
    val status: String? = json.optString("status", null)
    val default: String? = json.optString("default", null)
}

class Project(json: JSONObject) {
    val id: String? = json.optString("id", null)
    val title: String? = json.optString("title", null)
}
