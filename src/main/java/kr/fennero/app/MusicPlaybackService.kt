/*
 * Runs classroom music from a playlist and queued school bell sounds inside a foreground service,
 * driven by intent actions that onStartCommand dispatches. Music goes through playAt, which builds
 * a fresh MediaPlayer for each track and prepares it asynchronously; its listeners act only while
 * that player is current and playbackGeneration is unchanged. Failures reach
 * handlePlaybackFailure, which either gives up or schedules a retry from recoveryPolicy. Bells
 * wait in a queue of at most 8 and pause the music while bellPriority is active; finishBell plays
 * the next bell or hands control back to the music. Every change is copied into the volatile
 * companion snapshot, which stateJson serializes, and a 500 ms loop refreshes it while anything is
 * active.
 */
package kr.fennero.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.webkit.CookieManager
import java.net.HttpCookie
import java.util.ArrayDeque
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MusicPlaybackService : Service() {
  data class Track(val id: String, val name: String, val url: String)

  companion object {
    const val ACTION_START = "kr.fennero.app.music.START"
    const val ACTION_CONTROL = "kr.fennero.app.music.CONTROL"
    const val ACTION_PAUSE = "kr.fennero.app.music.PAUSE"
    const val ACTION_RESUME = "kr.fennero.app.music.RESUME"
    const val ACTION_NEXT = "kr.fennero.app.music.NEXT"
    const val ACTION_STOP = "kr.fennero.app.music.STOP"
    const val ACTION_LOGOUT = "kr.fennero.app.music.LOGOUT"
    const val ACTION_BELL = "kr.fennero.app.music.BELL"
    const val ACTION_BELL_STOP = "kr.fennero.app.music.BELL_STOP"
    const val ACTION_SCHEDULE_SYNC = "kr.fennero.app.music.SCHEDULE_SYNC"
    const val ACTION_SCHEDULE_TICK = "kr.fennero.app.music.SCHEDULE_TICK"
    const val EXTRA_PAYLOAD = "payload"

    private const val CHANNEL_ID = "teacher_music_playback"
    private const val NOTIFICATION_ID = 2401

    /**
     * Immutable copy of the service state, replaced as a whole by updateSnapshot, so a reader
     * never sees fields from two different updates.
     */
    data class Snapshot(
      val trackId: String = "",
      val playEventId: String = "",
      val playing: Boolean = false,
      val active: Boolean = false,
      val error: String = "",
      val positionSec: Double = 0.0,
      val durationSec: Double = 0.0,
      val volume: Double = 0.35,
      val playMode: String = "random",
      val recovering: Boolean = false,
      val requestedPlayback: Boolean = false,
      val errorWhat: Int = 0,
      val errorExtra: Int = 0,
      val bellActive: Boolean = false,
      val scheduleActive: Boolean = false,
      val schedulePending: Boolean = false,
      val scheduleError: String = "",
      val exactAllowed: Boolean = false
    )

    /**
     * Volatile so stateJson, which callers may run on any thread, sees the latest snapshot written
     * from the main-looper code.
     */
    @Volatile private var snapshot: Snapshot = Snapshot()

    @Throws(JSONException::class)
    fun stateJson(): String {
      /**
       * Read once into a local so every field comes from the same snapshot, even if it is replaced
       * while the JSON is built.
       */
      val state = snapshot
      return JSONObject()
        .put("track_id", state.trackId)
        .put("play_metrics_version", 1)
        .put("play_event_id", state.playEventId)
        .put("playing", state.playing)
        .put("active", state.active)
        .put("error", state.error)
        .put("position_sec", state.positionSec)
        .put("duration_sec", state.durationSec)
        .put("volume", state.volume)
        .put("play_mode", state.playMode)
        .put("controls_version", 1)
        .put("recovering", state.recovering)
        .put("requested_playback", state.requestedPlayback)
        .put("error_what", state.errorWhat)
        .put("error_extra", state.errorExtra)
        .put("bell_version", 1)
        .put("bell_active", state.bellActive)
        .put("bell_schedule_version", 1)
        .put("bell_schedule_active", state.scheduleActive)
        .put("bell_schedule_pending", state.schedulePending)
        .put("bell_schedule_error", state.scheduleError)
        .put("bell_exact_allowed", state.exactAllowed)
        .toString()
    }
  }

  private var player: MediaPlayer? = null
  private var bellPlayer: MediaPlayer? = null
  private var bellTimeout: Runnable? = null
  private var bellTone: ToneGenerator? = null
  private var bellWakeLock: PowerManager.WakeLock? = null

  /**
   * Created on first use. The lambdas, in order: queue a bell payload, refresh snapshot and
   * notification, stop everything including the schedule, and end the bell queue and stop the
   * service if idle.
   */
  private val schoolBells: SchoolBellController by lazy {
    SchoolBellController(
      this,
      ::enqueueBell,
      {
        // runCatching because isPlaying throws IllegalStateException when the player is in an
        // invalid state.
        updateSnapshot(playing = runCatching { prepared && player?.isPlaying == true }.getOrDefault(false))
        updateNotification()
      },
      { stopPlayback(clearSchedule = true) },
      {
        finishBell(clearQueue = true)
        stopIfIdle()
      }
    )
  }
  private val stateHandler = Handler(Looper.getMainLooper())
  /**
   * Reposts itself every 500 ms only while a playlist, a bell or a schedule request exists.
   * Callers remove it before posting, so at most one loop runs.
   */
  private val publishState = object : Runnable {
    override fun run() {
      updateSnapshot(playing = runCatching { prepared && player?.isPlaying == true }.getOrDefault(false))
      if (tracks.isNotEmpty() || bellPriority.active || schoolBells.requested) {
        stateHandler.postDelayed(this, 500L)
      }
    }
  }

  private var tracks: List<Track> = emptyList()
  /**
   * Position in tracks; every assignment coerces it into 0..tracks.lastIndex.
   */
  private var index = 0
  private var volume = 0.35f
  private var playMode = "random"
  private var playbackError = ""
  /**
   * True only from onPrepared until releasePlayer. It decides whether pause keeps the player and
   * whether position and duration can be read.
   */
  private var prepared = false
  /**
   * What the user asked for, not whether audio is sounding; a bell can hold music silent while
   * this stays true.
   */
  private var requestedPlayback = false
  private var recovering = false
  private var lastErrorWhat = 0
  private var lastErrorExtra = 0
  private var retryTask: Runnable? = null
  private var prepareTimeout: Runnable? = null
  private var stablePlayback: Runnable? = null
  // Bumped on every player release so callbacks of an older player are ignored.
  private var playbackGeneration = 0L
  /**
   * Keeps the CPU awake from the start of a track switch until playback starts or gives up.
   */
  private var transitionWakeLock: PowerManager.WakeLock? = null
  private val playReporter = MusicPlayReporter()
  /**
   * Capped at 128 characters; while empty, reportTrackStart sends nothing.
   */
  private var playMetricsCsrf = ""
  /**
   * One UUID per new play. Retries and resumes call playAt with newPlay = false and keep it, so
   * the play is reported once.
   */
  private var playEventId = ""
  private var playEventReported = false
  private val recoveryPolicy = MusicRecoveryPolicy()
  private val bellPriority = MusicBellPriority()
  /**
   * Pending bell payloads; enqueueBell refuses more than 8.
   */
  private val bellQueue = ArrayDeque<JSONObject>()

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * START_STICKY lets the system restart the service with a null intent. The null branch then
   * restores the notification and the bell schedule, but not the playlist.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> startFromPayload(intent?.getStringExtra(EXTRA_PAYLOAD).orEmpty())
      ACTION_CONTROL -> applyControl(intent?.getStringExtra(EXTRA_PAYLOAD).orEmpty())
      ACTION_PAUSE -> pausePlayback()
      ACTION_RESUME -> resumePlayback()
      ACTION_NEXT -> {
        // A manual skip clears the recovery state before moving on.
        recoveryPolicy.reset()
        playNext()
      }
      ACTION_BELL -> enqueueBell(intent?.getStringExtra(EXTRA_PAYLOAD).orEmpty())
      ACTION_BELL_STOP -> finishBell(clearQueue = true)
      // STOP keeps the bell schedule and any bell in progress; LOGOUT also clears the schedule,
      // the bell queue and the current bell.
      ACTION_STOP, ACTION_LOGOUT -> stopPlayback(clearSchedule = intent?.action == ACTION_LOGOUT)
      ACTION_SCHEDULE_SYNC -> {
        updateNotification()
        schoolBells.start()
        updateSnapshot(playing = runCatching { prepared && player?.isPlaying == true }.getOrDefault(false))
      }
      ACTION_SCHEDULE_TICK -> {
        updateNotification()
        // When the tick does not lead to an alarm firing, the service stops if nothing else keeps
        // it alive.
        if (!schoolBells.alarmFired()) stopIfIdle()
      }
      null -> {
        updateNotification()
        schoolBells.start()
      }
    }
    return START_STICKY
  }

  private fun startFromPayload(raw: String) {
    // Invalid JSON or a playlist with no usable tracks leaves the current playback untouched.
    val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return
    val nextTracks = parseTracks(payload.optJSONArray("playlist"))
    if (nextTracks.isEmpty()) return
    playMetricsCsrf = payload.optString("play_metrics_csrf").take(128)
    tracks = nextTracks
    // Out-of-range indexes are clamped, e.g. 7 with 3 tracks gives 2 and -1 gives 0.
    index = payload.optInt("index", 0).coerceIn(0, tracks.lastIndex)
    // Clamped rather than rejected, e.g. 1.4 becomes 1.0.
    volume = payload.optDouble("volume", 0.35).toFloat().coerceIn(0f, 1f)
    requestedPlayback = payload.optBoolean("should_play", true)
    bellPriority.musicIntent(requestedPlayback)
    recoveryPolicy.reset()
    playbackError = ""
    lastErrorWhat = 0
    lastErrorExtra = 0
    // Any value other than "sequential", including a missing one, selects random.
    playMode = when (payload.optString("play_mode")) {
      "sequential" -> "sequential"
      else -> "random"
    }
    if (requestedPlayback) playAt(index) else pausePlayback()
    // Remove then post restarts the publish loop without running two copies.
    stateHandler.removeCallbacks(publishState)
    stateHandler.post(publishState)
  }

  /**
   * Ignored when there is no playlist; an unknown action or invalid value returns without
   * refreshing the snapshot.
   */
  private fun applyControl(raw: String) {
    val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return
    if (tracks.isEmpty()) return
    when (payload.optString("action")) {
      "seek" -> {
        val value = payload.optDouble("timeSec", Double.NaN)
        if (!value.isFinite() || value < 0) return
        val active = player ?: return
        if (!prepared) return
        runCatching {
          val duration = active.duration
          if (duration > 0) {
            // Seconds to milliseconds, clamped to the duration, e.g. timeSec 95.5 on a 90000 ms
            // track seeks to 90000.
            val target = (value * 1000).coerceIn(0.0, duration.toDouble()).toInt()
            active.seekTo(target)
          }
        }
      }
      "mode" -> {
        val requested = payload.optString("value")
        if (requested !in setOf("random", "sequential")) return
        playMode = requested
      }
      "volume" -> {
        val next = payload.optDouble("value", Double.NaN)
        // Unlike startFromPayload, an out-of-range volume here is dropped, not clamped.
        if (!next.isFinite() || next !in 0.0..1.0) return
        volume = next.toFloat()
        runCatching { player?.setVolume(volume, volume) }
      }
      else -> return
    }
    updateSnapshot(playing = runCatching { prepared && player?.isPlaying == true }.getOrDefault(false))
  }

  private fun parseTracks(values: JSONArray?): List<Track> {
    if (values == null) return emptyList()
    return buildList {
      for (i in 0 until values.length()) {
        val item = values.optJSONObject(i) ?: continue
        val id = item.optString("").trim()
        val name = item.optString("name", "").trim().ifBlank { "" }
        val url = item.optString("url").trim()
        if (id.isNotBlank() && url.startsWith("https://")) add(Track(id, name, url))
      }
    }
  }

  /**
   * Releases the current player and prepares a new one for the clamped index. newPlay = false
   * keeps the existing play event id unless none exists.
   */
  private fun playAt(nextIndex: Int, newPlay: Boolean = true) {
    if (tracks.isEmpty()) return
    if (newPlay || playEventId.isEmpty()) {
      playEventId = UUID.randomUUID().toString()
      playEventReported = false
    }
    index = nextIndex.coerceIn(0, tracks.lastIndex)
    requestedPlayback = true
    bellPriority.musicIntent(true)
    // releasePlayer bumps playbackGeneration before the new player exists, so the generation
    // captured below belongs only to this player.
    releasePlayer()
    updateSnapshot(playing = false)
    val track = tracks[index]
    holdTransitionAwake()
    val nextPlayer = MediaPlayer()
    player = nextPlayer
    val generation = playbackGeneration
    try {
      nextPlayer.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
      nextPlayer.setAudioAttributes(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
      )
      nextPlayer.setVolume(volume, volume)
      setAuthenticatedSource(nextPlayer, track.url)
      nextPlayer.setOnPreparedListener { ready ->
        if (player !== ready || playbackGeneration != generation) return@setOnPreparedListener
        prepareTimeout?.let(stateHandler::removeCallbacks)
        prepareTimeout = null
        prepared = true
        // If a bell took over during preparation, the player stays prepared but silent; finishBell
        // later starts it through resumePlayback.
        if (requestedPlayback && !bellPriority.active) {
          try {
            ready.start()
          } catch (_: Exception) {
            handlePlaybackFailure(ready, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            return@setOnPreparedListener
          }
          reportTrackStart()
          recovering = false
          releaseTransitionAwake()
          playbackError = ""
          lastErrorWhat = 0
          lastErrorExtra = 0
          // After 5 s of uninterrupted playback on the same player, the recovery state is reset,
          // so a later failure counts as a fresh one.
          val stable = Runnable {
            if (
              player === ready &&
              playbackGeneration == generation &&
              requestedPlayback &&
              runCatching { ready.isPlaying }.getOrDefault(false)
            ) {
              recoveryPolicy.reset()
            }
          }
          stablePlayback = stable
          stateHandler.postDelayed(stable, 5_000L)
          updateSnapshot(playing = true)
          updateNotification()
        } else {
          releaseTransitionAwake()
          updateSnapshot(playing = false)
        }
      }
      nextPlayer.setOnSeekCompleteListener { seeked ->
        if (player === seeked && playbackGeneration == generation) {
          updateSnapshot(playing = runCatching { seeked.isPlaying }.getOrDefault(false))
        }
      }
      nextPlayer.setOnCompletionListener { ended ->
        if (player === ended && playbackGeneration == generation && requestedPlayback) {
          recoveryPolicy.reset()
          playNext()
        }
      }
      nextPlayer.setOnErrorListener { failed, what, extra ->
        if (player === failed && playbackGeneration == generation) {
          handlePlaybackFailure(failed, what, extra)
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and skip ahead.
        true
      }
      // A prepare still unfinished after 12 s goes through the same failure path, reported as
      // MEDIA_ERROR_TIMED_OUT.
      val prepareLimit = Runnable {
        if (player === nextPlayer && playbackGeneration == generation && !prepared && requestedPlayback) {
          handlePlaybackFailure(
            nextPlayer,
            MediaPlayer.MEDIA_ERROR_UNKNOWN,
            MediaPlayer.MEDIA_ERROR_TIMED_OUT,
          )
        }
      }
      prepareTimeout = prepareLimit
      stateHandler.postDelayed(prepareLimit, 12_000L)
      nextPlayer.prepareAsync()
    } catch (_: Exception) {
      // Synchronous setup errors, such as a rejected data source, are handled like playback errors
      // because nextPlayer is still the current player.
      handlePlaybackFailure(nextPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
    }
    updateNotification()
  }

  private fun handlePlaybackFailure(failed: MediaPlayer, what: Int, extra: Int) {
    // Failures from a player that is no longer current are dropped.
    if (player !== failed) return
    // When playback is no longer wanted, the player is cleaned up without retrying or recording an
    // error.
    if (!requestedPlayback) {
      releasePlayer()
      releaseTransitionAwake()
      updateSnapshot(playing = false)
      return
    }
    lastErrorWhat = what
    lastErrorExtra = extra
    Log.w("FenneroMusic", "Playback failed: what=$what extra=$extra")
    // A null retry means giving up: playback is no longer requested and the error string is
    // exposed. Otherwise the retry runs after its delay, either on the next track or on the same
    // index with the same event id.
    val retry = if (requestedPlayback && tracks.isNotEmpty()) recoveryPolicy.nextFailure() else null
    releasePlayer()
    if (retry == null) {
      requestedPlayback = false
      playbackError = "native_playback_failed"
      releaseTransitionAwake()
    } else {
      recovering = true
      playbackError = ""
      // Captured after releasePlayer, so any later playAt, pause or stop changes the generation
      // and the pending retry does nothing.
      val generation = playbackGeneration
      val task = Runnable {
        retryTask = null
        if (generation == playbackGeneration && requestedPlayback && tracks.isNotEmpty()) {
          if (retry.advanceTrack) playNext() else playAt(index, newPlay = false)
        }
      }
      retryTask = task
      stateHandler.postDelayed(task, retry.delayMillis)
    }
    updateSnapshot(playing = false)
    updateNotification()
  }

  private fun playNext() {
    if (tracks.isEmpty()) return
    // Random mode picks any index other than the current one. With one track it falls to the
    // sequential branch, which wraps, e.g. index 2 of 3 gives (2 + 1) % 3 = 0.
    val nextIndex = if (playMode == "random" && tracks.size > 1) {
      var next = index
      while (next == index) next = Random.nextInt(tracks.size)
      next
    } else {
      (index + 1) % tracks.size
    }
    playAt(nextIndex)
  }

  /**
   * A prepared player is paused in place so resume continues from its position; an unprepared one
   * is released because nothing is worth keeping.
   */
  private fun pausePlayback() {
    requestedPlayback = false
    bellPriority.musicIntent(false)
    playbackError = ""
    cancelPendingTasks()
    recovering = false
    releaseTransitionAwake()
    if (prepared) {
      runCatching { player?.pause() }
    } else {
      releasePlayer()
    }
    updateSnapshot(playing = false)
    updateNotification()
  }

  private fun resumePlayback() {
    if (tracks.isEmpty()) return
    requestedPlayback = true
    bellPriority.musicIntent(true)
    // During a bell only the intent is recorded; finishBell resumes when the queue drains.
    if (bellPriority.active) {
      updateSnapshot(playing = false)
      return
    }
    recoveryPolicy.reset()
    val active = player
    // Reuses the paused player when it is prepared and free of errors; otherwise the same index is
    // rebuilt with the same event id.
    if (active != null && prepared && playbackError.isEmpty()) {
      try {
        active.start()
      } catch (_: Exception) {
        handlePlaybackFailure(active, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        return
      }
      // reportTrackStart reports only once per event id, so resuming after a pause does not report
      // again.
      reportTrackStart()
      updateSnapshot(playing = true)
      updateNotification()
      return
    }
    playbackError = ""
    playAt(index, newPlay = false)
  }

  /**
   * Always clears the playlist and the play event. Without clearSchedule, a bell in progress keeps
   * playing and keeps the service running.
   */
  private fun stopPlayback(clearSchedule: Boolean = false) {
    if (clearSchedule) schoolBells.stop()
    requestedPlayback = false
    if (clearSchedule) {
      bellPriority.cancel()
      bellQueue.clear()
      releaseBell()
    } else {
      bellPriority.musicIntent(false)
    }
    releaseTransitionAwake()
    stateHandler.removeCallbacks(publishState)
    releasePlayer()
    tracks = emptyList()
    index = 0
    playEventId = ""
    playEventReported = false
    playMetricsCsrf = ""
    updateSnapshot(playing = false)
    if (!schoolBells.requested && !bellPriority.active) stopIfIdle() else updateNotification()
  }

  /**
   * The service stops only when there is no playlist, no active bell and no schedule request.
   */
  private fun stopIfIdle() {
    if (tracks.isEmpty() && !bellPriority.active && !schoolBells.requested) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
  }

  /**
   * The generation is bumped first so the old player's listeners stop acting even if they fire
   * during reset or release.
   */
  private fun releasePlayer() {
    playbackGeneration += 1
    cancelPendingTasks()
    recovering = false
    prepared = false
    val current = player
    player = null
    runCatching { current?.reset() }
    runCatching { current?.release() }
  }

  /**
   * Returns false for invalid JSON, a URL MusicBellPriority rejects, a volume outside 0..1, or a
   * full queue of 8. When a bell is already active the payload is only queued; otherwise music
   * yields and the first bell starts.
   */
  private fun enqueueBell(raw: String): Boolean {
    val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return false
    val url = payload.optString("url").trim()
    val level = payload.optDouble("volume", Double.NaN)
    if (
      !MusicBellPriority.allowedUrl(url) ||
      !level.isFinite() ||
      level !in 0.0..1.0 ||
      bellQueue.size >= 8
    ) return false
    bellQueue.add(payload)
    if (bellPriority.active) return true
    bellPriority.begin(requestedPlayback)
    cancelPendingTasks()
    recovering = false
    // Same choice as pausePlayback, so a prepared track can resume from its position after the
    // bell.
    if (prepared) runCatching { player?.pause() } else releasePlayer()
    releaseTransitionAwake()
    updateSnapshot(playing = false)
    updateNotification()
    stateHandler.removeCallbacks(publishState)
    stateHandler.post(publishState)
    startNextBell()
    return true
  }

  private fun startNextBell() {
    releaseBell()
    // An empty queue ends the bell phase through finishBell.
    val bell = bellQueue.poll() ?: return finishBell()
    val level = bell.optDouble("volume", 0.8).toFloat().coerceIn(0f, 1f)
    val url = bell.optString("url").trim()
    runCatching {
      val lock = getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenneRo:SchoolBell")
      lock.setReferenceCounted(false)
      // Timed release after 192 s, the 12 s prepare limit plus the 180 s play limit, so the lock
      // lapses even if never released.
      lock.acquire(192_000L)
      bellWakeLock = lock
    }
    if (url.isEmpty()) {
      try {
        // ToneGenerator volume runs 0..100, e.g. level 0.5 gives 50.
        bellTone = ToneGenerator(AudioManager.STREAM_MUSIC, (level * 100).toInt())
        val pattern = if (bell.optString("tone") == "end") {
          ToneGenerator.TONE_PROP_ACK
        } else {
          ToneGenerator.TONE_PROP_BEEP2
        }
        bellTone?.startTone(pattern, 850)
        // The tone lasts 850 ms; finishing at 900 ms lets it end before the next bell.
        Runnable { finishBell() }.also {
          bellTimeout = it
          stateHandler.postDelayed(it, 900L)
        }
      } catch (_: Exception) {
        finishBell()
      }
      return
    }
    val nextBell = MediaPlayer()
    bellPlayer = nextBell
    try {
      nextBell.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
      nextBell.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      nextBell.setVolume(level, level)
      setAuthenticatedSource(nextBell, url)
      nextBell.setOnPreparedListener { prepared ->
        if (bellPlayer !== prepared || !bellPriority.active) return@setOnPreparedListener
        // Replaces the 12 s prepare limit with a 180 s cap on playback.
        bellTimeout?.let(stateHandler::removeCallbacks)
        val limit = Runnable { finishBell() }
        bellTimeout = limit
        stateHandler.postDelayed(limit, 180_000L)
        try {
          prepared.start()
        } catch (_: Exception) {
          finishBell()
          return@setOnPreparedListener
        }
        runCatching {
          // Each bell play is reported under a fresh UUID, with the bell's own token capped at 128
          // characters.
          playReporter.report(
            UUID.randomUUID().toString(),
            bell.optString("play_metrics_csrf").take(128),
            bellUrl = url,
          )
        }
      }
      nextBell.setOnCompletionListener { completed ->
        if (bellPlayer === completed) finishBell()
      }
      nextBell.setOnErrorListener { failed, _, _ ->
        if (bellPlayer === failed) finishBell()
        true
      }
      val prepareLimit = Runnable { if (bellPlayer === nextBell) finishBell() }
      bellTimeout = prepareLimit
      stateHandler.postDelayed(prepareLimit, 12_000L)
      nextBell.prepareAsync()
    } catch (_: Exception) {
      finishBell()
    }
  }

  /**
   * Frees only the current bell's resources; the queue and bellPriority are left to the callers.
   */
  private fun releaseBell() {
    bellTimeout?.let(stateHandler::removeCallbacks)
    bellTimeout = null
    val current = bellPlayer
    bellPlayer = null
    runCatching { current?.release() }
    runCatching { bellTone?.release() }
    bellTone = null
    runCatching { bellWakeLock?.takeIf { it.isHeld }?.release() }
    bellWakeLock = null
  }

  private fun finishBell(clearQueue: Boolean = false) {
    releaseBell()
    if (clearQueue) bellQueue.clear()
    // Returns if bell priority has already ended, so a second finish does nothing.
    if (!bellPriority.active) return
    if (bellQueue.isNotEmpty()) {
      startNextBell()
      return
    }
    // Music resumes only when bellPriority.finish() returns true, playback is still requested and
    // a playlist exists.
    val shouldResume = bellPriority.finish() && requestedPlayback && tracks.isNotEmpty()
    if (shouldResume) resumePlayback() else updateSnapshot(playing = false)
    // With no playlist, stopPlayback runs and can stop the service.
    if (tracks.isEmpty()) stopPlayback() else updateNotification()
  }

  private fun setAuthenticatedSource(media: MediaPlayer, url: String) {
    // Copies the WebView cookies for this URL onto the media request; with none, the URL is set
    // without headers.
    val cookie = runCatching { CookieManager.getInstance().getCookie(url) }.getOrDefault("").orEmpty()
    if (cookie.isBlank()) {
      media.setDataSource(url)
      return
    }
    val uri = Uri.parse(url)
    val cookies = cookie.split(';')
      .mapNotNull { segment ->
        val pair = segment.trim().split('=', limit = 2)
        // Segments without name=value are skipped, e.g. "a=1; b" keeps only a. limit = 2 keeps
        // later '=' in the value, e.g. "t=x=y" gives t with "x=y".
        if (pair.size != 2 || pair[0].isBlank()) return@mapNotNull null
        runCatching {
          HttpCookie(pair[0], pair[1]).apply {
            domain = uri.host
            path = "/"
            secure = true
            version = 0
          }
        }.getOrNull()
      }
    // Sends the raw Cookie header and the parsed cookie list, and sets the cross-domain redirect
    // header to "0".
    media.setDataSource(
      this,
      uri,
      mapOf(
        "Cookie" to cookie,
        "android-allow-cross-domain-redirect" to "0",
      ),
      cookies,
    )
  }

  /**
   * Reports the current track once per event id, and only when a metrics token is present.
   */
  private fun reportTrackStart() {
    val track = tracks.getOrNull(index) ?: return
    if (!playEventReported && playEventId.isNotEmpty() && playMetricsCsrf.isNotEmpty()) {
      playEventReported = true
      runCatching { playReporter.report(playEventId, playMetricsCsrf, track.id) }
    }
  }

  private fun cancelPendingTasks() {
    retryTask?.let(stateHandler::removeCallbacks)
    prepareTimeout?.let(stateHandler::removeCallbacks)
    stablePlayback?.let(stateHandler::removeCallbacks)
    retryTask = null
    prepareTimeout = null
    stablePlayback = null
  }

  /**
   * Creates one non-reference-counted lock on first use; the 65 s timeout releases it if a
   * transition never finishes.
   */
  private fun holdTransitionAwake() {
    runCatching {
      val lock = transitionWakeLock ?: getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenneRo:MusicTransition")
        .also { it.setReferenceCounted(false); transitionWakeLock = it }
      if (!lock.isHeld) lock.acquire(65_000L)
    }
  }

  private fun releaseTransitionAwake() {
    runCatching { transitionWakeLock?.takeIf { it.isHeld }?.release() }
  }

  /**
   * Runs before every notification; creating a channel with an existing id does not add a
   * duplicate.
   */
  private fun ensureChannel() {
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        "수업 음악 재생",
        NotificationManager.IMPORTANCE_LOW,
      ).apply { description = "화면 이동 후에도 수업 음악과 학교종 예약을 유지합니다." },
    )
  }

  /**
   * startForeground runs on every update to refresh the notification. It stays ongoing while music
   * is requested, a bell is active or a schedule is pending.
   */
  private fun updateNotification() {
    ensureChannel()
    val current = tracks.getOrNull(index)
    val notification = Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("FenneRo 수업 음악 · 학교종")
      .setContentText(
        if (bellPriority.active) {
          ""
        } else {
          current?.name ?: if (schoolBells.requested) "학교종 예약 대기 중" else ""
        },
      )
      .setOngoing(requestedPlayback || bellPriority.active || schoolBells.requested)
      .build()
    startForeground(NOTIFICATION_ID, notification)
  }

  private fun updateSnapshot(playing: Boolean) {
    val current = tracks.getOrNull(index)
    snapshot = Snapshot(
      trackId = current?.id.orEmpty(),
      playEventId = if (playEventReported) playEventId else "",
      playing = playing && requestedPlayback && !bellPriority.active,
      active = tracks.isNotEmpty(),
      error = playbackError,
      positionSec = runCatching { if (prepared) (player?.currentPosition ?: 0).coerceAtLeast(0) / 1000.0 else 0.0 }.getOrDefault(0.0),
      durationSec = runCatching { if (prepared) (player?.duration ?: 0).coerceAtLeast(0) / 1000.0 else 0.0 }.getOrDefault(0.0),
      volume = volume.toDouble(),
      playMode = playMode,
      recovering = recovering || (requestedPlayback && !prepared && playbackError.isEmpty()),
      requestedPlayback = requestedPlayback,
      errorWhat = lastErrorWhat,
      errorExtra = lastErrorExtra,
      bellActive = bellPriority.active,
      scheduleActive = schoolBells.active,
      schedulePending = schoolBells.requested,
      scheduleError = schoolBells.lastError,
      exactAllowed = schoolBells.exactAllowed,
    )
  }

  /**
   * Releases the controller, the publish loop, bells, wake lock and player, then resets the
   * snapshot so stateJson reports the defaults.
   */
  override fun onDestroy() {
    playReporter.close()
    schoolBells.dispose()
    stateHandler.removeCallbacks(publishState)
    requestedPlayback = false
    bellPriority.cancel()
    bellQueue.clear()
    releaseBell()
    releaseTransitionAwake()
    releasePlayer()
    snapshot = Snapshot()
    super.onDestroy()
  }
}
