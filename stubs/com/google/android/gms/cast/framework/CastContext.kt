// Stand-in for Play Services' CastContext, which needs the Play Services app and a cast device.
package com.google.android.gms.cast.framework

import android.content.Context

class CastContext private constructor(val context: Context) {
    var isSessionStarted = false
        private set
    private val sessionListeners = mutableListOf<() -> Unit>()

    fun onSessionStarted(listener: () -> Unit) {
        sessionListeners += listener
    }

    /**
     * The real CastContext has no such method and starts sessions through its SessionManager.
     */
    fun startSession() {
        isSessionStarted = true
        sessionListeners.forEach { it() }
    }

    companion object {
        private var instance: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext =
            instance?.takeIf { it.context === context.applicationContext }
                ?: CastContext(context.applicationContext).also { instance = it }
    }
}
