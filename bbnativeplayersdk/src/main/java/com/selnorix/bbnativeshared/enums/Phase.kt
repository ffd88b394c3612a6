package com.selnorix.bbnativeshared.enums

/** The part of a clip that plays: PRE for a preroll, MAIN for the clip, EXIT at its end. */
enum class Phase { PRE, MAIN, EXIT }
