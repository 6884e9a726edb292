// Stand-in for the cast extension's CastPlayer, which no registry serves; written from its callers.
// The cast device is a plain stand-in too: a receiver player in this process that plays what is loaded.
package com.google.android.exoplayer2.ext.cast

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext

class CastPlayer private constructor(
    private val castContext: CastContext,
    private val receiver: SimpleExoPlayer
) : Player by receiver {
    private var sessionAvailabilityListener: SessionAvailabilityListener? = null

    constructor(castContext: CastContext) : this(castContext, SimpleExoPlayer.Builder(castContext.context).build())

    init {
        castContext.onSessionStarted { sessionAvailabilityListener?.onCastSessionAvailable() }
    }

    val isCastSessionAvailable: Boolean
        get() = castContext.isSessionStarted

    fun setSessionAvailabilityListener(listener: SessionAvailabilityListener?) {
        sessionAvailabilityListener = listener
    }

    /**
     * Starts the content id on a local player here, whereas the real loadItem sends the item to
     * the cast session's receiver.
     */
    fun loadItem(item: MediaQueueItem, positionMs: Long) {
        receiver.setMediaItem(MediaItem.fromUri(item.media.contentId), positionMs)
        receiver.prepare()
    }
}
