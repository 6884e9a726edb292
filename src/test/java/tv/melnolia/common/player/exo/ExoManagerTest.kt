/*
 * Robolectric tests that drive ExoManager through a PlayerView and record each ExoDelegate call as
 * a string such as "setPlaying true". Main-looper tasks run only when a test calls idle. Playback
 * of a generated one-second WAV runs on ExoPlayer's own thread, and waitFor waits for it. Cast
 * tests install the Play Services package and start the CastContext session by hand.
 */
package tv.melnolia.common.player.exo

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.exoplayer2.*
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.source.*
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.framework.CastContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.nio.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExoManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val view = PlayerView(context)
    private val calls = mutableListOf<String>()
    /** Records each call's name and Boolean argument. */
    private val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoDelegate::class.java)) { _, method, args ->
        calls += listOfNotNull(method.name, args?.first() as? Boolean).joinToString(" ")
    } as ExoDelegate
    private val manager = ExoManager(context).apply { attachToPlayer(view, delegate) }
    /**
     * A getter, so it reads the manager's current player again after initialize replaces it.
     */
    private val player get() = manager.plugin.player

    /** 1 s of silence, 8 kHz 8-bit mono. */
    private val wav = File.createTempFile("tone", ".wav").apply {
        // 8044 bytes are a 44-byte header plus 8000 data bytes. The RIFF size of 8036 is the total
        // minus its 8-byte tag and size field. A byte rate of 8000 makes the data last one second.
        writeBytes(ByteBuffer.allocate(8044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(8036)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000)
            .putShort(1).putShort(8).put("data".toByteArray()).putInt(8000).array())
    }.toURI().toString()

    /**
     * Moves the main looper's clock forward by ms and runs every task posted for that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Playback runs on its own thread in real time, so the loop alternates 10 ms of looper
        // time with a short real sleep, for up to 20 s.
        while (!condition() && System.currentTimeMillis() < end) idle(10).also { Thread.sleep(2) }
        assertTrue("timed out: $calls", condition())
    }

    private fun attachWithPlayServices() {
        // With this package present, GoogleApiAvailability reports success, and the cast tests
        // rely on this second attach to get a CastPlayer.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        manager.attachToPlayer(view, delegate)
    }

    private fun Player.uri() = currentMediaItem?.playbackProperties?.uri?.toString()

    @Test
    fun attachShowsPlayerWithControllerSettingsAndHandsOnDelegate() {
        assertSame(player, view.player)
        assertFalse(manager.isReleased || view.controllerAutoShow || view.controllerHideOnTouch)
        // A timeout of -1 keeps PlayerView from hiding the controller on its own.
        assertEquals(-1, view.controllerShowTimeoutMs)
        assertTrue(view.isControllerVisible)
        manager.exoHandler.updatePosition()
        assertEquals(listOf("updatePosition"), calls)
    }

    @Test
    fun playReportsEventsAndHidesController() {
        manager.play(wav)
        waitFor { "onStreamEnded" in calls }
        assertTrue(calls.containsAll(listOf("setPlaying true", "setLoading true", "setReallyPlaying true", "onStreamStarted", "onTracksChanged")))
        manager.onRenderedFirstFrame()
        // After the hide delay has passed, the posted hide must have run.
        idle(ExoHandler.HIDE_CONTROLLER_DELAY_MS)
        assertTrue(calls.containsAll(listOf("onFirstFrameRendered", "hideController")))
    }

    @Test
    fun nothingIsLoadedWhileProcessIsOnlyCreated() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val state = lifecycle.currentState
        // CREATED, not STARTED, so the app counts as not in the foreground. The process lifecycle
        // is shared, so finally puts the old state back.
        lifecycle.currentState = Lifecycle.State.CREATED
        try {
            manager.initialize()
            manager.play(wav)
            assertFalse(player.playWhenReady)
            assertNull(player.currentMediaItem)
        } finally {
            lifecycle.currentState = state
        }
    }

    @Test
    fun ticksReachDelegateUntilReleaseAndAfterInitialize() {
        // One interval gives exactly one tick, which is recorded as updatePosition.
        idle(ExoLooper.INTERVAL_MS)
        manager.release()
        // Restores the delegate that release dropped, so a missing second entry proves that the
        // ticks stopped.
        manager.exoHandler.setDelegate(delegate)
        idle(ExoLooper.INTERVAL_MS)
        assertEquals(listOf("updatePosition"), calls)
        manager.initialize()
        idle(ExoLooper.INTERVAL_MS)
        // Ticks resume after initialize: one more interval adds one entry.
        assertEquals(2, calls.size)
    }

    @Test
    fun seekToSeeksAndEndsSeeking() {
        manager.play(wav)
        calls.clear()
        manager.exoHandler.setSeeking(true)
        manager.exoHandler.updatePosition()
        manager.seekTo(700)
        assertEquals(700, player.currentPosition)
        // This call is recorded, so seekTo must have cleared the seeking flag.
        manager.exoHandler.updatePosition()
        assertEquals(listOf("updatePosition"), calls)
    }

    @Test
    fun stopStopsLocalPlayer() {
        manager.play(wav)
        manager.stop()
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun releaseDropsDelegateAndInitializeBuildsNewPlayer() {
        val old = player
        manager.play(wav)
        calls.clear()
        manager.release()
        assertTrue(manager.isReleased)
        // Neither this call nor the pending hide may reach the dropped delegate.
        manager.exoHandler.updatePosition()
        idle(ExoHandler.HIDE_CONTROLLER_DELAY_MS)
        assertTrue(calls.isEmpty())
        manager.initialize()
        assertNotSame(old, player)
    }

    @Test
    fun errorListenerGetsSourceErrorOfMissingFile() {
        val errors = mutableListOf<ExoPlaybackException>()
        manager.setOnErrorListener { errors += it }
        // A file in the cache directory that was never written, so loading fails.
        manager.play(File(context.cacheDir, "missing.wav").toURI().toString())
        waitFor { errors.isNotEmpty() }
        assertEquals(ExoPlaybackException.TYPE_SOURCE, errors[0].type)
    }

    @Test
    fun trackOverridesAreSetAndVideoOverrideCleared() {
        val groups = TrackGroupArray(TrackGroup(Format.Builder().build()))
        val override = SelectionOverride(0, 0)
        // Reads the overrides of renderers 0 and 1 against the same groups.
        val overrides = { (0..1).map { manager.plugin.trackSelector.parameters.getSelectionOverride(it, groups) } }
        manager.setVideoTrack(groups, 0, 0, 0)
        manager.setAudioTrack(groups, 1, 0, 0)
        // SelectionOverride(0, 0) means group 0, track 0, which is what was set for both.
        assertEquals(listOf(override, override), overrides())
        manager.setDefaultVideoFormat(0)
        assertEquals(listOf(null, override), overrides())
    }

    @Test
    fun castingLoadsOnReceiverAtLocalPositionAndReturnsAtCastPosition() {
        // The session is started before attaching, so casting can load at once.
        CastContext.getSharedInstance(context).startSession()
        attachWithPlayServices()
        manager.play(wav, 300)
        manager.isCasting = true
        val castPlayer = view.player as CastPlayer
        assertEquals(wav, castPlayer.uri())
        assertEquals(300, castPlayer.currentPosition)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        // With forceStop = false, the receiver's playback must keep running.
        manager.stop(forceStop = false)
        assertNotEquals(Player.STATE_IDLE, castPlayer.playbackState)
        castPlayer.seekTo(600)
        manager.isCasting = false
        assertSame(player, view.player)
        // Coming back takes the cast position of 600, not the local 300.
        assertEquals(600, player.currentPosition)
        assertEquals(Player.STATE_IDLE, castPlayer.playbackState)
        manager.release()
        // release must unregister the volume-change broadcast receiver.
        assertTrue(shadowOf(context).registeredReceivers.none { it.intentFilter.hasAction("android.media.VOLUME_CHANGED_ACTION") })
    }

    @Test
    fun castingWithoutSessionLoadsOnceSessionStarts() {
        attachWithPlayServices()
        manager.play(wav)
        manager.isCasting = true
        val castPlayer = view.player as CastPlayer
        assertNull(castPlayer.currentMediaItem)
        CastContext.getSharedInstance(context).startSession()
        // Starting the session fires the availability listener, which loads the item.
        assertEquals(wav, castPlayer.uri())
    }

    @Test
    fun withoutPlayServicesThereIsNoCastPlayerAndPlaybackStaysLocal() {
        // Robolectric has no Play Services package unless a test installs one.
        assertFalse(manager.isGooglePlayServicesAvailable(context))
        manager.play(wav)
        manager.isCasting = true
        assertNull(manager.plugin.castPlayer)
        assertSame(player, view.player)
        assertEquals(wav, player.uri())
    }
}
