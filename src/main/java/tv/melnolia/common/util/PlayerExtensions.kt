/*
 * Kotlin shorthands for cast and playback setup: a lambda-style session listener for CastPlayer,
 * and turning a URI string into a cast queue item or a local progressive source.
 */
package tv.melnolia.common.util

import android.content.Context

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem

class SessionAvailabilityListenerBuilder : SessionAvailabilityListener {
    /**
     * Starts as a no-op, so a listener built without a handler ignores session availability.
     */
    private var onAvailable = {}

    fun onCastSessionAvailable(action: () -> Unit) {
        onAvailable = action
    }

    override fun onCastSessionAvailable() = onAvailable()
}

fun CastPlayer.setSessionAvailabilityListener(init: SessionAvailabilityListenerBuilder.() -> Unit) =
    setSessionAvailabilityListener(SessionAvailabilityListenerBuilder().apply(init))

@Suppress("UNUSED_PARAMETER")
fun String.toMediaQueueItem(context: Context): MediaQueueItem =
    MediaQueueItem.Builder(MediaInfo.Builder(this).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).build()).build()

fun String.toMediaSource(dataSourceFactory: DataSource.Factory): MediaSource =
    ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(this))
