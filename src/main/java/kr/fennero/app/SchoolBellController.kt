/*
 * Keeps a server-supplied bell schedule running inside MusicPlaybackService: sync fetches the
 * schedule on a single background thread using the web session cookie, then hands the parsed
 * result back to the main looper, which updates a SchoolBellPlan and the clock offset. A
 * one-second tick on the main looper asks the plan for due events, plays each through the play
 * callback and records a hashed claim in shared preferences so that each event plays once. Between
 * ticks, rearm keeps one AlarmManager alarm set for the plan's next wake, and alarmFired restarts
 * the loop when that alarm arrives. State is changed on the main looper, and stop bumps generation
 * so that late network results are dropped.
 */
package kr.fennero.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONObject

class SchoolBellController(
    private val service: MusicPlaybackService,
    private val play: (String) -> Boolean,
    private val changed: () -> Unit,
    private val unauthorized: () -> Unit,
    private val disabled: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs one fetch at a time, and the fetching flag stops a second fetch from
     * being queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val plan = SchoolBellPlan()
    private val preferences = service.getSharedPreferences("school_bell_claims", Context.MODE_PRIVATE)
    private val alarms = service.getSystemService(AlarmManager::class.java)
    private var running = false
    private var fetching = false
    /**
     * Captured by each fetch and bumped by stop, so a result that arrives after a stop no longer
     * matches and is ignored.
     */
    private var generation = 0L
    /**
     * Server time minus device time. now() adds it, and rearm subtracts it to turn a wake time
     * back into device time.
     */
    private var offset = 0L
    private var lastFetch = 0L
    private var armedAt: Long? = null
    private var armedExact: Boolean? = null
    private var alarmWakeLock: PowerManager.WakeLock? = null
    private var error = ""
    private var playMetricsCsrf = ""

    val requested: Boolean get() = running
    val active: Boolean get() = running && plan.active(SystemClock.elapsedRealtime())
    val lastError: String get() = error
    val exactAllowed: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()

    private fun now(): Long = System.currentTimeMillis() + offset

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val elapsed = SystemClock.elapsedRealtime()
            // While a wake lock from an alarm is held but the plan is not yet active, the schedule
            // is polled every 3 s instead of every 60 s.
            val wakeActive = alarmWakeLock?.isHeld == true && !active
            if (elapsed - lastFetch >= if (wakeActive) 3000L else 60_000L) sync()
            if (active) {
                val current = now()
                val entries = plan.due(current, elapsed)
                // The disabled check runs only when something is due, so idle ticks skip it.
                if (entries.isNotEmpty() && stopIfDeviceDisabled(cookieHeader())) return
                for (event in entries) {
                    val key = digest(plan.key(event, current))
                    // A stored timestamp means this event has already played, for example before a
                    // restart, so it is only marked as claimed.
                    if (preferences.getLong(key, 0L) > 0L) {
                        plan.claim(event, current); continue
                    }
                    val intent = JSONObject()
                        .put("url", event.url).put("tone", event.tone)
                        .put("volume", plan.volume)
                        .put("play_metrics_csrf", playMetricsCsrf)
                        .toString()
                    // The claim is recorded only when play accepts the intent, so a rejected event
                    // stays due and is retried on the next tick.
                    if (play(intent)) {
                        plan.claim(event, current)
                        val editor = preferences.edit()
                        // Keep the claim store small by dropping the oldest claims.
                        if (preferences.all.size >= 100) preferences.all.entries
                            .sortedBy { it.value as? Long ?: 0L }.take(25)
                            .forEach { editor.remove(it.key) }
                        editor.putLong(key, System.currentTimeMillis()).apply()
                        Log.i("FenneroBell", "Scheduled bell accepted: period=${event.period} tone=${event.tone}")
                    }
                }
            } else if (plan.enabled && error != "schedule_expired") {
                error = "schedule_expired"; changed()
            }
            // Re-arming every tick while active keeps the alarm matched to the plan, and rearm
            // returns early when nothing moved by more than 1 s.
            if (active || armedAt == null) rearm()
            // Removing the callback first keeps exactly one tick queued, even when start has also
            // posted it.
            handler.removeCallbacks(this)
            if (running) handler.postDelayed(this, 1_000L)
        }
    }

    /**
     * The same action and request code are used each time, so cancel and re-arm replace this
     * single alarm.
     */
    private val alarm: PendingIntent
        get() = PendingIntent.getForegroundService(
            service, 2402,
            Intent(service, MusicPlaybackService::class.java).setAction(MusicPlaybackService.ACTION_SCHEDULE_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private val showApp: PendingIntent
        get() = PendingIntent.getActivity(
            service,
            2403,
            Intent(service, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Returns an empty string when CookieManager throws or has no cookie, and sync treats that as
     * unauthorized.
     */
    private fun cookieHeader(): String = runCatching {
        CookieManager.getInstance().getCookie(ENDPOINT)
    }.getOrNull().orEmpty()

    /**
     * Produces 64 lowercase hex characters, which serve as the preference key for a claim.
     */
    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { String.format("%02x", it) }

    private fun stopIfDeviceDisabled(cookie: String): Boolean {
        if (!schoolBellDisabledOnDevice(cookie)) return false
        stop()
        // Clears any error so the disabled state is not reported together with an old failure.
        error = ""
        disabled()
        return true
    }

    fun start() {
        running = true
        sync()
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun alarmFired(): Boolean {
        // generation is nonzero only after stop has run, so a stopped controller refuses the
        // alarm, while one that was never started accepts it.
        if (!running && generation != 0L) return false
        val intended = armedAt
        // An alarm delivered more than 1 s before the armed time is treated as handled without
        // restarting anything.
        if (intended != null && intended > System.currentTimeMillis() + 1_000L) return true
        armedAt = null
        if (alarmWakeLock?.isHeld != true) {
            alarmWakeLock = runCatching {
                service.getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenneRo:SchoolBellSchedule").apply {
                        // The non-counted lock expires by itself after 25 s, covering the fast 3 s
                        // polling in tick.
                        setReferenceCounted(false); acquire(25_000L)
                    }
            }.getOrNull()
        }
        start()
        return true
    }

    private fun sync() {
        if (!running) return
        val cookie = cookieHeader()
        if (stopIfDeviceDisabled(cookie) || fetching) return
        fetching = true
        lastFetch = SystemClock.elapsedRealtime()
        val target = generation
        executor.execute {
            var connection: HttpURLConnection? = null
            var status = 0
            val result = runCatching {
                require(cookie.isNotBlank())
                connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                    // Redirects are not followed, so a redirect shows up as its status code and is
                    // handled below as unauthorized.
                    connectTimeout = 5_000; setReadTimeout(5_000); instanceFollowRedirects = false
                    setRequestProperty("Cookie", cookie); setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-store")
                    setRequestProperty("X-FenneRo-Background", "1")
                    setRequestProperty("User-Agent", "FenneRoSchoolBell fennero-android-app/" +
                        PackageInfoCompat.getLongVersionCode(service.packageManager.getPackageInfo(service.packageName, 0)))
                }
                status = connection!!.responseCode
                require(status == HttpURLConnection.HTTP_OK)
                // Read at most one byte past the limit so oversized bodies are rejected.
                val bytes = connection!!.inputStream.use { input ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                    // The loop reads at most 131073 bytes, one past the 128 KiB limit, so a body
                    // that is too large fails the size check below.
                    while (output.size() <= 128 * 1024) {
                        val count = input.read(buffer, 0, minOf(buffer.size, 128 * 1024 + 1 - output.size()))
                        if (count < 0) break; output.write(buffer, 0, count)
                    }; output.toByteArray()
                }; require(bytes.size <= 128 * 1024)
                JSONObject(String(bytes, Charsets.UTF_8))
            }
            connection?.disconnect()
            handler.post {
                // Skips results from a fetch that began before a stop. Such a fetch leaves
                // fetching as stop already set it.
                if (target != generation || !running) return@post
                fetching = false
                if (stopIfDeviceDisabled(cookieHeader())) return@post
                // Redirects, 401 and 403 mean the session is not accepted, so the loop stops
                // instead of retrying.
                if (cookie.isBlank() || status in setOf(301, 302, 303, 307, 308, 401, 403)) {
                    stop(); unauthorized(); return@post
                }
                result.onSuccess { json ->
                    try {
                        // Every check and every missing key throws into the catch below, which
                        // reports schedule_invalid without changing the plan.
                        require(json.optBoolean("ok") && json.optInt("version") == 1)
                        require(json.optString("timezone") == "Asia/Seoul")
                        val server = json.getLong("server_epoch_ms")
                        require(server > 0)
                        val array = json.getJSONArray("events")
                        require(array.length() <= 20)
                        val events = (0 until array.length()).map { index ->
                            array.getJSONObject(index).let {
                                SchoolBellPlan.Event(
                                    it.getInt("period"), it.getString("time"),
                                    it.getString("tone"), it.getString("url")
                                )
                            }
                        }
                        // valid_for_seconds is converted to milliseconds, for example 300 becomes
                        // 300000.
                        val freshness = json.getLong("valid_for_seconds") * 1000L
                        // Example: if the server is 2000 ms ahead, offset is 2000, so plan times
                        // follow the server clock.
                        offset = server - System.currentTimeMillis()
                        plan.update(
                            json.getString("owner"), json.getBoolean("enabled"), events,
                            json.getDouble("volume"), now(), SystemClock.elapsedRealtime(), freshness
                        )
                        playMetricsCsrf = json.optString("play_metrics_csrf").take(128)
                        error = ""
                        // A schedule the server reports as disabled stops the controller entirely
                        // instead of idling.
                        if (!plan.enabled) { stop(); changed(); disabled(); return@post }
                        rearm(); changed()
                        handler.removeCallbacks(tick); handler.post(tick)
                    } catch (_: Exception) {
                        error = "schedule_invalid"; changed()
                    }
                }
                result.onFailure { error = "schedule_sync_failed"; changed() }
            }
        }
    }

    private fun rearm() {
        val wake = plan.nextWake(now(), SystemClock.elapsedRealtime())
        // Example: a wake at server time 10000 with an offset of 2000 is armed at device time
        // 8000.
        val next = wake?.let { it - offset }
        val exact = exactAllowed
        if (next == null) {
            if (armedAt != null) cancelAlarm()
            return
        }
        if (armedExact == exact && armedAt != null && abs(next - armedAt!!) <= 1_000L) return
        try {
            if (exact) {
                // An alarm clock is used when exact alarms are allowed. Otherwise the alarm is
                // inexact but may still fire in idle mode.
                alarms.setAlarmClock(AlarmManager.AlarmClockInfo(next, showApp), alarm)
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm)
            }
            armedAt = next; armedExact = exact
        } catch (_: SecurityException) {
            // Exact permission can be revoked between the exactAllowed check and this call.
            error = "exact_alarm_permission"; changed()
        }
    }

    private fun cancelAlarm() {
        alarms.cancel(alarm); armedAt = null; armedExact = null
    }

    fun stop() {
        // Invalidates any fetch still running, and makes alarmFired refuse later alarms.
        generation += 1
        running = false; fetching = false
        runCatching { alarmWakeLock?.takeIf { it.isHeld }?.release() }
        alarmWakeLock = null
        handler.removeCallbacks(tick); cancelAlarm(); plan.clear()
    }

    fun dispose() {
        stop()
        // shutdownNow interrupts a fetch in progress, and its result is then ignored because
        // generation has moved on.
        executor.shutdownNow()
    }

    companion object {
        private const val ENDPOINT = "https://learning.example/dashboard/teacher/api/bell/native-schedule"
    }
}
