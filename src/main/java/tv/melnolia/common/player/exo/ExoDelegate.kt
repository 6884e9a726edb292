/*
 * Callbacks through which ExoHandler reports player state, stream events and track changes to the
 * screen that shows the player.
 */
package tv.melnolia.common.player.exo

import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/**
 * What [ExoHandler] tells the screen that shows the player; handed in by the library's caller.
 */
interface ExoDelegate {
    fun hideController()
    /**
     * ExoHandler drops this call while seeking is set.
     */
    fun updatePosition()
    fun setPlaying(isPlaying: Boolean)
    fun setLoading(isLoading: Boolean)
    fun setReallyPlaying(isReallyPlaying: Boolean)
    fun onStreamStarted()
    fun onStreamEnded()
    fun onFirstFrameRendered()
    fun onTracksChanged(groups: TrackGroupArray, selections: TrackSelectionArray)
}
