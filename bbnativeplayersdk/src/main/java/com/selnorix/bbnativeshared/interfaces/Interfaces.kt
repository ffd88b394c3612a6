/*
 * BBNativePlayer implements MediaControllerInterface and hands itself to SubtitleManager, whose
 * track choices come back through setSubtitle. EventBus implements EventBusInterface.
 */
package com.selnorix.bbnativeshared.interfaces

import com.selnorix.bbnativeshared.enums.EventName

interface EventListenerInterface {
    fun onEvent(eventType: EventName, data: Map<String, Any?>?)
}

interface EventBusInterface {
    fun addEventlistener(listener: EventListenerInterface)
    fun removeEventlistener(listener: EventListenerInterface)
}

interface MediaControllerInterface {
    /** Selects the track with this id, or none for "off"; false when the id is unknown. */
    fun setSubtitle(id: String): Boolean
}
