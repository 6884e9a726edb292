/*
 * Runs one action over and over on the main looper, one second apart, until it is stopped.
 */
package tv.melnolia.common.player.exo

import android.os.Handler
import android.os.Looper

/**
 * Calls the subscribed action on the main looper every [INTERVAL_MS] between [reset] and [disassemble].
 */
class ExoLooper : Handler(Looper.getMainLooper()) {
    private var action: () -> Unit = {}
    private val tick = object : Runnable {
        override fun run() {
            action()
            // Posts itself again after the action, so the ticks keep going until the callback is
            // removed.
            postDelayed(this, INTERVAL_MS)
        }
    }

    fun subscribe(action: () -> Unit) = apply { this.action = action }

    fun reset() {
        // Removing first keeps repeated resets from starting two chains side by side.
        disassemble()
        postDelayed(tick, INTERVAL_MS)
    }

    fun disassemble() = removeCallbacks(tick)

    companion object {
        const val INTERVAL_MS = 1000L
    }
}
