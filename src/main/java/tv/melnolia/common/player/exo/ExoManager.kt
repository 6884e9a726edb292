/*
 * Wraps a local ExoPlayer and an optional Cast player behind one PlayerView and forwards their
 * events to an ExoHandler. attachToPlayer must run first: it releases any earlier players, builds
 * a fresh Plugin and puts the local player into the view. After that, play and the isCasting
 * setter load a URI into the chosen player, and the view's player is what currentPlayer and
 * isCasting read. Player callbacks reach exoHandler as playing, loading, start and end signals,
 * while a looper subscription asks it to update the position.
 */
package tv.melnolia.common.player.exo

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.exoplayer2.C.TIME_UNSET
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import tv.melnolia.common.util.setSessionAvailabilityListener
import tv.melnolia.common.util.toMediaQueueItem
import tv.melnolia.common.util.toMediaSource

class ExoManager(
    private val context: Context
) : VideoListener, Player.EventListener {
    /**
     * Set before a cast load and cleared once the item is loaded, so a queued session listener
     * loads at most once; clearing it before a session arrives keeps the pending load from
     * running.
     */
    var castRequested: Boolean = false
    private var playerView: PlayerView? = null
    var plugin: Plugin = Plugin(context)
    val exoHandler = ExoHandler()
    /**
     * playInternal uses this by default; stop resets it to empty, which playInternal's blank check
     * then refuses to load.
     */
    private var lastUri: String = ""
    private var onErrorListener: (ExoPlaybackException) -> Unit = {}
    /**
     * release disassembles this subscription and initialize resets it, so it must survive Plugin
     * replacement.
     */
    private val looper = ExoLooper().subscribe {
        exoHandler.updatePosition()
    }
    /**
     * True when no [playerView] is attached.
     */
    val isReleased: Boolean
        get() = playerView == null
    /**
     * Holds everything built for one attach; initialize replaces the whole Plugin, so references
     * kept from an older one point at released players.
     */
    inner class Plugin(context: Context) {
        private val trackSelectorParameters: DefaultTrackSelector.Parameters
        val trackSelector: DefaultTrackSelector
        val player: SimpleExoPlayer
        val dataSourceFactory: DefaultDataSourceFactory
        /**
         * Lazy so CastContext is only requested after the Play services check below passes.
         */
        private val castContext: CastContext by lazy {
            CastContext.getSharedInstance(context)
        }
        val castPlayer: CastPlayer?

        init {
            trackSelectorParameters = ParametersBuilder(context).build()
            trackSelector = DefaultTrackSelector(context).apply {
                parameters = trackSelectorParameters
            }
            player = SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .build()
                .apply {
                    // ProcessLifecycleOwner reports CREATED while no activity is started, so a
                    // player built in the background waits instead of starting playback.
                    playWhenReady = ProcessLifecycleOwner.get().lifecycle.currentState != Lifecycle.State.CREATED
                    addVideoListener(this@ExoManager)
                    addListener(this@ExoManager)
                }
            dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, context.packageName))
            // Without Play services there is no cast player, and casting requests fall through to
            // the local player.
            castPlayer = if (isGooglePlayServicesAvailable(context)) {
                CastPlayer(castContext)
                    .apply {
                        playWhenReady = ProcessLifecycleOwner.get().lifecycle.currentState != Lifecycle.State.CREATED
                        addListener(this@ExoManager)
                    }
            } else null
        }
    }

    /**
     * Player shown by [playerView].
     */
    private var currentPlayer: Player?
        get() = playerView?.player
        set(value) {
            // No-op while no view is attached, so the player switch is lost before attachToPlayer.
            playerView?.player = value
        }
    /**
     * If cast player is [currentPlayer]
     */
    var isCasting: Boolean
        get() = currentPlayer is CastPlayer
        set(value) {
            with(value) {
                // Reloads the media at the current position in the other player and shows it in
                // the view; toggling at 42000 ms sends 42000 on, while with no player the position
                // is 0.
                currentPlayer = when (this) {
                    true -> playInternal(isCasting = true, position = currentPlayer?.currentPosition ?: 0)
                    false -> playInternal(isCasting = false, position = currentPlayer?.currentPosition ?: 0)
                }
            }
        }

    override fun onRenderedFirstFrame() {
        exoHandler.hideControllerDelayed()
        exoHandler.onFirstFrameRendered()
    }

    override fun onTracksChanged(groups: TrackGroupArray, selections: TrackSelectionArray) = exoHandler.onTracksChanged(groups, selections)

    override fun onLoadingChanged(isLoading: Boolean) {}

    /**
     * READY counts as really playing even when playWhenReady is false, so the two flags can
     * differ.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        exoHandler.setPlaying(playWhenReady)
        exoHandler.setLoading(playbackState == Player.STATE_BUFFERING)
        exoHandler.setReallyPlaying(playbackState == Player.STATE_READY)
        when (playbackState) {
            Player.STATE_ENDED -> exoHandler.onStreamEnded()
            Player.STATE_READY -> exoHandler.onStreamStarted()
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onSeekProcessed() {}

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {}

    override fun onPlayerError(error: ExoPlaybackException) {
        onErrorListener.invoke(error)
    }

    fun setOnErrorListener(listener: (ExoPlaybackException) -> Unit) {
        onErrorListener = listener
    }

    fun seekTo(position: Long) {
        currentPlayer?.seekTo(position)
        exoHandler.setSeeking(false)
    }

    /**
     * With forceStop false, an active cast keeps playing and lastUri is kept for a later switch
     * back.
     */
    fun stop(forceStop: Boolean = true) {
        if (forceStop || !isCasting) {
            currentPlayer?.stop()
            lastUri = ""
        }
    }

    /**
     * Leaves playerView null, so isReleased turns true until attachToPlayer sets a view again.
     */
    fun release() {
        plugin.player.release()
        plugin.castPlayer?.release()
        exoHandler.dispose()
        looper.disassemble()
        playerView = null
    }

    fun initialize() {
        plugin = Plugin(context)
        looper.reset()
        playerView = null
    }

    fun attachToPlayer(
        exoPlayer: PlayerView,
        delegate: ExoDelegate
    ) {
        // Order matters: release() reaches the old players through [plugin], which initialize()
        // then replaces.
        release()
        initialize()
        playerView = exoPlayer
        currentPlayer = plugin.player
        exoPlayer.controllerAutoShow = false
        exoPlayer.controllerHideOnTouch = false
        // A non-positive timeout keeps PlayerView's controls visible until something hides them
        // explicitly.
        exoPlayer.controllerShowTimeoutMs = -1
        exoPlayer.showController()
        exoHandler.setDelegate(delegate)
    }

    fun play(uri: String, position: Long = 0) {
        lastUri = uri
        playInternal(uri, position)
        exoHandler.hideControllerDelayed()
    }

    /**
     * Returns the player that should be shown; callers pass -1 to keep the start position.
     */
    private fun playInternal(uri: String = lastUri, position: Long = -1, isCasting: Boolean = this.isCasting): Player {
        return if (ProcessLifecycleOwner.get().lifecycle.currentState != Lifecycle.State.CREATED && uri.isNotBlank()) {
            // Casting is used only when asked for and a cast player exists; otherwise the local
            // player is prepared and any cast playback stopped.
            if (isCasting && plugin.castPlayer != null) plugin.castPlayer?.let { player ->
                castRequested = true
                if (player.isCastSessionAvailable) {
                    if (castRequested) {
                        // A position of 0 or less becomes TIME_UNSET, letting the receiver pick
                        // its default start.
                        player.loadItem(uri.toMediaQueueItem(context), if (position > 0) position else TIME_UNSET)
                        castRequested = false
                    }
                } else {
                    // Load the item once a cast session becomes available
                    player.setSessionAvailabilityListener {
                        onCastSessionAvailable {
                            if (castRequested) {
                                player.loadItem(uri.toMediaQueueItem(context), if (position > 0) position else TIME_UNSET)
                                castRequested = false
                            }
                        }
                    }
                }
                // Stops local playback so audio does not run on both devices.
                plugin.player.stop()
                player
            } ?: playInternal(uri, position)
            else playInternalPlayer(uri, position).also { plugin.castPlayer?.stop() }
        } else {
            // In the background or with a blank URI nothing is loaded and the local player is
            // returned as it stands.
            plugin.player
        }
    }

    private fun playInternalPlayer(uri: String = lastUri, position: Long = -1): Player = plugin.player.run {
        // Resets the position but keeps playlist and manifest state, so the seek below sets the
        // start.
        prepare(uri.toMediaSource(plugin.dataSourceFactory), true, false)
        // Any value from 0 up seeks; play's default 0 seeks to the start, while -1 skips the seek.
        if (position > -1) seekTo(position)
        playWhenReady = true
        this
    }

    fun setDefaultVideoFormat(rendererVideoIndex: Int) {
        // Dropping all overrides for this renderer lets the selector choose video formats from its
        // parameters again.
        plugin.trackSelector.parameters = plugin.trackSelector.buildUponParameters().clearSelectionOverrides(rendererVideoIndex).build()
    }

    fun setVideoTrack(rendererVideoTrackGroups: TrackGroupArray, rendererVideoIndex: Int, groupIndex: Int, formatIndex: Int) {
        // Pins one format of one group in the renderer's track groups; the indices must match
        // rendererVideoTrackGroups.
        val override = SelectionOverride(groupIndex, formatIndex)
        plugin.trackSelector.parameters = plugin.trackSelector.buildUponParameters().setSelectionOverride(rendererVideoIndex, rendererVideoTrackGroups, override).build()
    }

    fun setAudioTrack(rendererAudioTrackGroups: TrackGroupArray, rendererAudioIndex: Int, groupIndex: Int, formatIndex: Int) {
        val override = SelectionOverride(groupIndex, formatIndex)
        plugin.trackSelector.parameters =
            plugin.trackSelector.buildUponParameters().setSelectionOverride(rendererAudioIndex, rendererAudioTrackGroups, override).build()
    }

    /**
     * Any result other than SUCCESS, including an outdated or disabled Play services, counts as
     * unavailable.
     */
    fun isGooglePlayServicesAvailable(context: Context) = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
