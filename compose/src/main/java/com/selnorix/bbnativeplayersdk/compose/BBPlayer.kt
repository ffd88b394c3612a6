/*
 * The factory runs once per created view. It builds the player for jsonUrl, attaches the state's
 * delegate and stores the view in the state. It doesn't rerun on recomposition, so a new jsonUrl
 * or state is ignored.
 */
package com.selnorix.bbnativeplayersdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.selnorix.bbnativeplayersdk.BBNativePlayerView

/** Shows the player for the embed JSON at [jsonUrl]; [state] follows it and commands it. */
@Composable
fun BBPlayer(jsonUrl: String, modifier: Modifier = Modifier, state: BBPlayerState = rememberBBPlayerState()) {
    AndroidView(
        factory = { context ->
            BBNativePlayerView(context, jsonUrl).also {
                it.delegate = state.delegate
                state.playerView = it
            }
        },
        modifier = modifier
    )
}
