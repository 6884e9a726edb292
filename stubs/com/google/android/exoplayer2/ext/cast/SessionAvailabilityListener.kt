// Stand-in for the cast extension's SessionAvailabilityListener, which no registry serves.
package com.google.android.exoplayer2.ext.cast

/**
 * Lacks the library's onCastSessionUnavailable callback.
 */
interface SessionAvailabilityListener {
    fun onCastSessionAvailable()
}
