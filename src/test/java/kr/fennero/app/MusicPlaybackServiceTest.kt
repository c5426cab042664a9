/*
 * Drives MusicPlaybackService with the same Intents the page sends, through ServiceHost, and reads
 * stateJson after each step. Robolectric's media player gets a duration for each URL: 180 s per
 * track and 1 s for the bell file. URLs without an entry make playback fail. Server-side effects
 * are read from files in the stub.run directory: play starts from play-starts.jsonl and the bell
 * schedule from schedule.json, which the tests write. A cookie with a fresh session value per test
 * instance lets playStarts ignore records from other tests.
 */
package kr.fennero.app

import android.app.AlarmManager
import android.webkit.CookieManager
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicPlaybackServiceTest {
  private val host = ServiceHost()
  /**
   * Unique per test instance, so play-start records from other tests are filtered out.
   */
  private val session = "s" + System.nanoTime()
  private val run = File(System.getProperty("stub.run"))
  private val track1 = "https://learning.example/m/company/teacher_music/one.mp3"
  private val track2 = "https://learning.example/m/company/teacher_music/two.mp3"
  private val bellFile = "https://learning.example/static/bell/start.mp3"
  /**
   * Two tracks starting at index 0 at half volume, in sequential mode, with playback requested.
   */
  private val playlist = """{"playlist":[{"":"t1","name":"One","url":"$track1"},{"":"t2","name":"Two","url":"$track2"}],
    "index":0,"volume":0.5,"should_play":true,"play_mode":"sequential","play_metrics_csrf":"csrf1"}"""

  @Before
  fun setUp() {
    for (url in listOf(track1, track2)) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(180_000, 0))
    }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bellFile), ShadowMediaPlayer.MediaInfo(1_000, 0))
    CookieManager.getInstance().setCookie("https://learning.example/", "session=$session")
  }

  @After
  fun tearDown() = host.close()

  private fun state() = JSONObject(MusicPlaybackService.stateJson())

  /**
   * Returns no records while the file does not exist yet, and only records carrying this test's
   * session.
   */
  private fun playStarts() = File(run, "play-starts.jsonl").takeIf { it.exists() }?.readLines().orEmpty()
    .map(::JSONObject).filter { it.getString("session") == session }

  /**
   * With no events given, the schedule is valid but empty. enabled = false gives a disabled
   * schedule.
   */
  private fun schedule(vararg events: String, enabled: Boolean = true) = File(run, "schedule.json").writeText(
    """{"owner":"teacher-1","enabled":$enabled,"volume":0.8,"valid_for_seconds":120,
      "play_metrics_csrf":"csrf2","events":[${events.joinToString(",")}]}""",
  )

  @Test
  fun pageActionsDriveMusic() {
    host.send(MusicPlaybackService.ACTION_START, playlist)
    assertEquals("t1", state().getString("track_id"))
    assertTrue(state().getBoolean("playing"))
    assertTrue(state().getBoolean("active"))
    val notification = shadowOf(host.service).lastForegroundNotification
    // The foreground notification shows the launcher icon.
    assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)

    host.send(MusicPlaybackService.ACTION_CONTROL, """{"action":"volume","value":0.2}""")
    host.send(MusicPlaybackService.ACTION_CONTROL, """{"action":"seek","timeSec":30}""")
    assertEquals(0.2, state().getDouble("volume"), 0.001)
    assertEquals(30.0, state().getDouble("position_sec"), 0.001)
    // The loop mode request leaves play_mode at sequential.
    host.send(MusicPlaybackService.ACTION_CONTROL, """{"action":"mode","value":"loop"}""")
    assertEquals("sequential", state().getString("play_mode"))

    host.send(MusicPlaybackService.ACTION_PAUSE)
    assertFalse(state().getBoolean("playing"))
    host.send(MusicPlaybackService.ACTION_RESUME)
    assertTrue(state().getBoolean("playing"))
    host.send(MusicPlaybackService.ACTION_NEXT)
    assertEquals("t2", state().getString("track_id"))
    assertTrue(state().getBoolean("playing"))

    host.send(MusicPlaybackService.ACTION_STOP)
    // STOP makes the service stop itself, and ServiceHost then destroys it, so the host has no
    // service left.
    assertEquals(null, host.service)
    assertFalse(state().getBoolean("active"))
  }

  @Test
  fun trackStartReachesPlayStartRecord() {
    host.send(MusicPlaybackService.ACTION_START, playlist)
    assertTrue(host.await { playStarts().isNotEmpty() })
    val record = playStarts().single()
    assertEquals("t1", record.getString("track_id"))
    // The event id the service shows in its state is the one recorded for the play start.
    assertEquals(state().getString("play_event_id"), record.getString("event_id"))
  }

  @Test
  fun bellMakesMusicYieldThenResume() {
    host.send(MusicPlaybackService.ACTION_START, playlist)
    // An empty URL is accepted for a bell. While the bell is active, the music is paused.
    host.send(MusicPlaybackService.ACTION_BELL, """{"url":"","tone":"end","volume":0.5}""")
    assertTrue(state().getBoolean("bell_active"))
    assertFalse(state().getBoolean("playing"))
    // One second of device time ends the bell, and the music resumes.
    host.run(1_000)
    assertFalse(state().getBoolean("bell_active"))
    assertTrue(state().getBoolean("playing"))
  }

  @Test
  fun scheduleSyncPlaysDueBellOnceAndArmsNextAlarm() {
    val seoul = ZoneId.of("Asia/Seoul")
    // Device time moves only in host.run, so the sync starts late enough in the minute for the
    // 24-hour wake window to still hold tomorrow's bell after the 5 s run below.
    while (ZonedDateTime.now(seoul).second !in 7..50) Thread.sleep(500)
    // The single event is set to the current Seoul minute, written as HH:mm by %tR, so it is due
    // right after the sync.
    val minute = ZonedDateTime.now(seoul).truncatedTo(ChronoUnit.MINUTES)
    schedule("""{"period":1,"time":"${"%tR".format(minute)}","tone":"start","url":"$bellFile"}""")
    host.send(MusicPlaybackService.ACTION_SCHEDULE_SYNC)
    assertTrue(host.await { state().getBoolean("bell_active") })
    assertTrue(state().getBoolean("bell_schedule_active"))
    host.run(3_000)
    // After the bell's one-second play and three more seconds, exactly one play-start record
    // exists, all for the bell file. Later runs of the main looper within the same minute do not
    // ring the bell again.
    assertTrue(host.await { playStarts().isNotEmpty() })
    host.run(2_000)
    assertEquals(listOf(bellFile), playStarts().map { it.getString("url") })

    val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
    // After the bell, the only alarm armed is for the same minute on the next day, within 5 s, and
    // it sends the schedule tick action.
    val alarm = alarms.scheduledAlarms.single()
    val tomorrow = minute.plusDays(1).toInstant().toEpochMilli()
    assertTrue(Math.abs(alarm.triggerAtTime - tomorrow) < 5_000)
    assertEquals(MusicPlaybackService.ACTION_SCHEDULE_TICK, shadowOf(alarm.operation).savedIntent.action)
  }

  @Test
  fun unauthorizedScheduleStopsMusicAndSchedule() {
    // An empty session cookie makes the schedule sync fail. The sync is pending at first, then the
    // service stops itself, ending both the music and the schedule.
    CookieManager.getInstance().setCookie("https://learning.example/", "session=")
    schedule()
    host.send(MusicPlaybackService.ACTION_START, playlist)
    host.send(MusicPlaybackService.ACTION_SCHEDULE_SYNC)
    assertTrue(state().getBoolean("bell_schedule_pending"))
    assertTrue(host.await { host.service == null })
    assertFalse(state().getBoolean("active"))
    assertFalse(state().getBoolean("bell_schedule_pending"))
  }

  @Test
  fun failedPlaybackIsRetriedThenReported() {
    var players = 0
    // Counts MediaPlayer creations. Four means one first attempt plus three retries, at 1.5 s, 3 s
    // and 6 s, or 10.5 s in all, within the 11 s run. After that, the service reports
    // native_playback_failed and drops the playback request.
    ShadowMediaPlayer.setCreateListener { _, _ -> players++ }
    host.send(MusicPlaybackService.ACTION_START, playlist.replace(track1, "$track1?missing").replace(track2, "$track2?missing"))
    assertTrue(state().getBoolean("recovering"))
    host.run(11_000)
    assertEquals(4, players)
    assertEquals("native_playback_failed", state().getString("error"))
    assertFalse(state().getBoolean("requested_playback"))
  }

  @Test
  fun invalidScheduleIsReported() {
    // Period 11 is outside the allowed range. The schedule error is reported while the sync stays
    // pending.
    schedule("""{"period":11,"time":"08:40","tone":"start","url":"$bellFile"}""")
    host.send(MusicPlaybackService.ACTION_SCHEDULE_SYNC)
    assertTrue(host.await { state().getString("bell_schedule_error") == "schedule_invalid" })
    assertTrue(state().getBoolean("bell_schedule_pending"))
  }

  @Test
  fun bellOffCookieOrDisabledScheduleStopsSchedule() {
    CookieManager.getInstance().setCookie("https://learning.example/", "__Host-fennero-school-bell=off")
    // With the off cookie, the service stops during the same step, and no sync is left pending.
    host.send(MusicPlaybackService.ACTION_SCHEDULE_SYNC)
    assertEquals(null, host.service)
    assertFalse(state().getBoolean("bell_schedule_pending"))

    CookieManager.getInstance().setCookie("https://learning.example/", "__Host-fennero-school-bell=on")
    // With the cookie on but the schedule disabled, the sync starts as pending, and the service
    // then stops itself.
    schedule(enabled = false)
    host.send(MusicPlaybackService.ACTION_SCHEDULE_SYNC)
    assertTrue(state().getBoolean("bell_schedule_pending"))
    assertTrue(host.await { host.service == null })
  }
}
