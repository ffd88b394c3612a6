package com.selnorix.bbnativeplayersdk.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Creates and remembers a [BBPlayerState] instance that persists across recompositions.
 *
 * This composable provides a convenient way to create and manage player state that will
 * survive recompositions but be recreated if the composable leaves the composition.
 *
 * @return A remembered instance of [BBPlayerState] that will persist across recompositions
 * @see BBPlayerState
 */
@Composable
fun rememberBBPlayerState(): BBPlayerState {
    // No keys are passed, so nothing triggers a new state except re-entering composition; activity
    // recreation also rebuilds it.
    return remember { BBPlayerState() }
}
