/*
 * Plays the system's default ringtone in a loop for outgoing and incoming calls, and vibrates for
 * incoming ones. All playback state lives in this singleton and is changed under one lock, which
 * the MediaPlayer callbacks and the legacy loop also take. start first tears down any earlier
 * playback and requests transient audio focus. It then tries a MediaPlayer prepared
 * asynchronously, and falls back to a Ringtone if that setup fails. Before Android P a Ringtone
 * cannot loop, so a main-thread runnable replays it every 1.5 s. stop undoes all of this, and a
 * MediaPlayer error while still playing switches to the Ringtone path.
 */
package com.evvofen.lovekaifa.core

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import com.evvofen.lovekaifa.LoveKaifaApp

object CallRingPlayer {
    private const val TAG = "CallRing"
    private const val LEGACY_LOOP_MS = 1500L

    /**
     * Because callbacks also take this lock, a late prepare or error cannot run in the middle of
     * stop or a new start.
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var mediaPlayer: MediaPlayer? = null

    @Volatile
    private var ringtone: Ringtone? = null

    @Volatile
    private var focusRequest: AudioFocusRequest? = null

    @Volatile
    private var appContext: Context? = null

    /**
     * Written under the lock but read by isPlaying without it, hence volatile.
     */
    @Volatile
    private var playing: Boolean = false
    /**
     * Only touched under the lock or from code that holds it, so it is not volatile.
     */
    private var legacyLoopRunnable: Runnable? = null

    fun startOutgoing(context: Context) {
        start(context.applicationContext, incoming = false)
    }

    fun startIncoming(context: Context) {
        start(context.applicationContext, incoming = true)
    }

    /**
     * Can be called when nothing plays; each release sits in its own runCatching so one failure
     * doesn't skip the rest.
     */
    fun stop() {
        synchronized(lock) {
            playing = false
            cancelLegacyLoop()
            runCatching { mediaPlayer?.stop() }
            runCatching { mediaPlayer?.release() }
            mediaPlayer = null
            runCatching { ringtone?.stop() }
            ringtone = null
            // appContext is null until start has run once, and then nothing is cancelled.
            runCatching { vibrator(appContext)?.cancel() }
            abandonFocus()
            Log.i(TAG, "ring stop")
        }
    }

    fun isPlaying(): Boolean = playing

    private fun start(
        app: Context,
        incoming: Boolean,
    ) {
        synchronized(lock) {
            appContext = app
            // Cleared before teardown so any callback still pending from the old player sees it as
            // stale.
            playing = false
            cancelLegacyLoop()
            runCatching { mediaPlayer?.stop() }
            runCatching { mediaPlayer?.release() }
            mediaPlayer = null
            runCatching { ringtone?.stop() }
            ringtone = null
            runCatching { vibrator(app)?.cancel() }
            val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            requestFocus(am, incoming)

            // Must be true before the MediaPlayer is made, because its prepared listener starts
            // playback only while this flag is set.
            playing = true
            val uri = resolveRingtoneUri(app)
            val startedPlayer = playWithMediaPlayer(app, uri, incoming)
            // A MediaPlayer result of true means only that setup succeeded and prepareAsync was
            // queued; later failures arrive through its error listener.
            val started =
                startedPlayer ||
                    playWithRingtone(app, uri, incoming)
            if (!started) {
                playing = false
                Log.w(TAG, "failed to start system ringtone uri=$uri")
                abandonFocus()
                return
            }
            if (incoming) startVibrate(app)
            Log.i(TAG, "ring start incoming=$incoming uri=$uri")
        }
    }

    /**
     * Tries the user's chosen ringtone, then the platform default, then the settings ringtone URI.
     */
    private fun resolveRingtoneUri(app: Context): Uri =
        runCatching { RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) }
            .getOrNull()
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: Uri.parse("content://settings/system/ringtone")

    private fun audioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    private fun playWithMediaPlayer(
        app: Context,
        uri: Uri,
        incoming: Boolean,
    ): Boolean =
        runCatching {
            val player =
                MediaPlayer().apply {
                    setAudioAttributes(audioAttributes())
                    isLooping = true
                    // A URI that can't be opened releases this player before the failure goes on.
                    runCatching { setDataSource(app, uri) }.onFailure { release() }.getOrThrow()
                    // Returning true marks the error as handled, so no completion callback
                    // follows. The field is cleared only if this player is still current.
                    setOnErrorListener { mp, what, extra ->
                        Log.w(TAG, "MediaPlayer error what=$what extra=$extra")
                        runCatching { mp.release() }
                        synchronized(lock) {
                            if (mediaPlayer === mp) mediaPlayer = null
                            if (playing) {
                                playWithRingtone(app, uri, incoming)
                            }
                        }
                        true
                    }
                    setOnPreparedListener { mp ->
                        synchronized(lock) {
                            // A player is stale once stop or a newer start has replaced it, and it
                            // is released instead of started.
                            if (!playing || mediaPlayer !== mp) {
                                runCatching { mp.release() }
                                return@setOnPreparedListener
                            }
                            runCatching { mp.start() }.onFailure {
                                Log.w(TAG, "MediaPlayer start fail: ${it.message}")
                            }
                        }
                    }
                }
            // Assigned before prepareAsync so the prepared listener's identity check matches this
            // player.
            mediaPlayer = player
            player.prepareAsync()
            true
        }.onFailure {
            Log.w(TAG, "MediaPlayer setup fail: ${it.message}")
        }.getOrDefault(false)

    private fun playWithRingtone(
        app: Context,
        uri: Uri,
        incoming: Boolean,
    ): Boolean =
        runCatching {
            // A null Ringtone returns false without a log line.
            val tone = RingtoneManager.getRingtone(app, uri) ?: return@runCatching false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                tone.isLooping = true
            }
            tone.audioAttributes = audioAttributes()
            tone.play()
            ringtone = tone
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                scheduleLegacyLoop(app, uri)
            }
            true
        }.onFailure {
            Log.w(TAG, "Ringtone play fail: ${it.message}")
        }.getOrDefault(false)

    private fun scheduleLegacyLoop(
        app: Context,
        uri: Uri,
    ) {
        cancelLegacyLoop()
        val loop =
            object : Runnable {
                override fun run() {
                    // If the current tone has ended, a fresh Ringtone is created and played. The
                    // runnable then re-posts itself, so an ended tone restarts within at most 1500
                    // ms.
                    synchronized(lock) {
                        if (!playing) return
                        val tone = ringtone
                        if (tone == null || !tone.isPlaying) {
                            runCatching {
                                RingtoneManager.getRingtone(app, uri)?.apply {
                                    audioAttributes = audioAttributes()
                                    play()
                                }?.also { ringtone = it }
                            }
                        }
                        if (playing) {
                            mainHandler.postDelayed(this, LEGACY_LOOP_MS)
                        }
                    }
                }
            }
        legacyLoopRunnable = loop
        mainHandler.postDelayed(loop, LEGACY_LOOP_MS)
    }

    private fun cancelLegacyLoop() {
        // This only removes posts still waiting; a run already blocked on the lock finds playing
        // false and returns.
        legacyLoopRunnable?.let { mainHandler.removeCallbacks(it) }
        legacyLoopRunnable = null
    }

    private fun requestFocus(
        am: AudioManager?,
        incoming: Boolean,
    ) {
        am ?: return
        // Earlier focus is released first so repeated starts don't stack requests.
        abandonFocusInternal(am)
        val attrs = audioAttributes()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val req =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener { _ -> }
                    .build()
            focusRequest = req
            am.requestAudioFocus(req)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(
                null,
                AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            )
        }
        // Outgoing calls force the speakerphone on; stop does not turn it back off.
        if (!incoming) {
            runCatching { am.isSpeakerphoneOn = true }
        }
    }

    private fun abandonFocus() {
        // If start never stored a context, the application instance is used instead.
        val app = appContext ?: runCatching { LoveKaifaApp.instance }.getOrNull() ?: return
        val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        abandonFocusInternal(am)
    }

    private fun abandonFocusInternal(am: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { runCatching { am.abandonAudioFocusRequest(it) } }
        } else {
            @Suppress("DEPRECATION")
            runCatching { am.abandonAudioFocus(null) }
        }
        focusRequest = null
    }

    private fun startVibrate(context: Context) {
        runCatching {
            val v = vibrator(context) ?: return
            // The pattern is no delay, 500 ms on, 500 ms off; repeat index 0 loops it until cancel
            // is called.
            val pattern = longArrayOf(0, 500, 500)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(pattern, 0)
            }
        }
    }

    private fun vibrator(context: Context?): Vibrator? {
        val ctx = context ?: return null
        // From Android S the default vibrator comes from VibratorManager.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
}
