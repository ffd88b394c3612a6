/*
 * Calls every listener registered at dispatch time, one after another in registration order, on
 * the dispatching thread. dispatch returns only after all of them have run. A listener added twice
 * runs twice per event.
 */
package com.selnorix.bbnativeshared.controller

import com.selnorix.bbnativeshared.enums.EventName
import com.selnorix.bbnativeshared.interfaces.EventBusInterface
import com.selnorix.bbnativeshared.interfaces.EventListenerInterface

class EventBus : EventBusInterface {
    private val listeners = mutableListOf<EventListenerInterface>()

    override fun addEventlistener(listener: EventListenerInterface) {
        listeners.add(listener)
    }

    override fun removeEventlistener(listener: EventListenerInterface) {
        listeners.remove(listener)
    }

    fun dispatch(eventType: EventName, data: Map<String, Any?>? = null) {
        // A copy, so a listener may remove itself while it handles the event.
        listeners.toList().forEach { it.onEvent(eventType, data) }
    }
}
