/*
 * Forwards player events to an optional ExoDelegate, and each call does nothing while no delegate
 * is set. updatePosition is held back while setSeeking(true) is in force. hideControllerDelayed
 * posts a hide on the main looper. dispose cancels every pending post and drops the delegate, so
 * nothing reaches the screen after it.
 */
package tv.melnolia.common.player.exo

import android.os.Handler
import android.os.Looper

import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/**
 * Passes the player's events on to the [ExoDelegate] on the main looper.
 */
class ExoHandler : Handler(Looper.getMainLooper()) {
    private var delegate: ExoDelegate? = null
    private var isSeeking = false
    /**
     * One shared Runnable, so removeCallbacks in hideControllerDelayed can find and cancel the
     * earlier post.
     */
    private val hideController = Runnable { delegate?.hideController() }

    fun setDelegate(delegate: ExoDelegate) {
        this.delegate = delegate
    }

    fun hideControllerDelayed() {
        // Restarts the timer: calls at 0 s and at 2 s hide the controller at 5 s, not at 3 s.
        removeCallbacks(hideController)
        postDelayed(hideController, HIDE_CONTROLLER_DELAY_MS)
    }

    fun setSeeking(isSeeking: Boolean) {
        this.isSeeking = isSeeking
    }

    fun updatePosition() {
        if (!isSeeking) delegate?.updatePosition()
    }

    fun setPlaying(isPlaying: Boolean) { delegate?.setPlaying(isPlaying) }

    fun setLoading(isLoading: Boolean) { delegate?.setLoading(isLoading) }

    fun setReallyPlaying(isReallyPlaying: Boolean) { delegate?.setReallyPlaying(isReallyPlaying) }

    fun onStreamStarted() { delegate?.onStreamStarted() }

    fun onStreamEnded() { delegate?.onStreamEnded() }

    fun onFirstFrameRendered() { delegate?.onFirstFrameRendered() }

    fun onTracksChanged(groups: TrackGroupArray, selections: TrackSelectionArray) { delegate?.onTracksChanged(groups, selections) }

    fun dispose() {
        removeCallbacksAndMessages(null)
        delegate = null
    }

    companion object {
        const val HIDE_CONTROLLER_DELAY_MS = 3000L
    }
}
