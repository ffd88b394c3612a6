// Stand-in for the Cast framework classes that the SDK reaches by reflection (a Cast device and its
// framework can't run here): only the members those calls use, in their real package. It is on the
// tests' class path only; a test connects a session with SessionManager.startSession().
package com.google.android.gms.cast.framework

import android.content.Context

class CastContext private constructor() {
    val sessionManager = SessionManager()

    companion object {
        private var shared: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = shared ?: CastContext().also { shared = it }
    }
}

class SessionManager {
    var currentCastSession: CastSession? = null
        private set

    fun startSession() {
        currentCastSession = CastSession()
    }

    /**
     * Ignores stopCasting; in the Cast framework, true also stops the receiver application.
     */
    fun endCurrentSession(stopCasting: Boolean) {
        currentCastSession?.isConnected = false
        currentCastSession = null
    }
}

class CastSession {
    var isConnected = true
        internal set
}
