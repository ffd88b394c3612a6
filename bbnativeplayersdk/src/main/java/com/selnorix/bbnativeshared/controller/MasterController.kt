/*
 * Assigning the value it already holds dispatches nothing, so bus listeners see only real changes,
 * delivered inside the assignment itself.
 */
package com.selnorix.bbnativeshared.controller

import com.selnorix.bbnativeshared.enums.EventName

/** The player's mute state; each change goes out on the bus as bb_master_mute or bb_master_unmute. */
class MasterController(private val eventBus: EventBus) {
    var muted: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            eventBus.dispatch(if (value) EventName.bb_master_mute else EventName.bb_master_unmute)
        }
}
