/*
 * Builds its one player as the view is built. destroy tears it down and clears player, so later
 * player?. calls and a second destroy do nothing.
 */
package com.selnorix.bbnativeplayersdk

import android.content.Context
import android.widget.FrameLayout

/** The player's view: loads the embed JSON at [jsonUrl] and reports to [delegate]. */
class BBNativePlayerView(context: Context, jsonUrl: String) : FrameLayout(context) {
    var delegate: BBNativePlayerViewDelegate? = null

    /** Null once destroyed. */
    var player: BBNativePlayer? = BBNativePlayer(this, jsonUrl)
        private set

    fun destroy() {
        player?.destroy()
        player = null
    }
}
