/*
 * LOADING while a fetch runs, ERROR after a failed one, IDLE after unload.
 */
package com.selnorix.bbnativeshared.enums

enum class State { IDLE, LOADING, PLAYING, PAUSED, ERROR }
