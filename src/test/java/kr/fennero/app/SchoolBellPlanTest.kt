/*
 * Checks SchoolBellPlan on Seoul wall-clock times, turned into epoch milliseconds by seoul. plan
 * loads events for owner teacher-1 at volume 0.8 and a 60 s lease, by default half a minute before
 * 08:40. The tests cover input rejection, which bells are due, claim keys with their cap, and the
 * next wake time.
 */
package kr.fennero.app

import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SchoolBellPlanTest {
  private val url = "https://learning.example/static/bell.mp3"
  private val start2 = SchoolBellPlan.Event(2, "08:40", "start", url)
  private val end1 = SchoolBellPlan.Event(1, "08:40", "end", url)
  private val later = SchoolBellPlan.Event(3, "09:30", "start", url)

  private fun seoul(time: String) = ZonedDateTime.parse("${time}+09:00[Asia/Seoul]").toInstant().toEpochMilli()

  /**
   * on = false loads a switched-off plan, which the nextWake test uses.
   */
  private fun plan(vararg events: SchoolBellPlan.Event, now: Long = seoul("2026-03-02T08:39:30"), on: Boolean = true) =
    SchoolBellPlan().apply { update("teacher-1", on, events.toList(), 0.8, now, 0L, 60_000L) }

  @Test
  fun updateRejectsInvalidSchedules() {
    val plan = SchoolBellPlan()
    fun update(owner: String = "o", events: List<SchoolBellPlan.Event> = listOf(start2), level: Double = 0.8, lease: Long = 60_000) =
      plan.update(owner, true, events, level, seoul("2026-03-02T08:39:30"), 0, lease)
    // Each attempt must throw IllegalArgumentException. fail raises AssertionError, which this
    // catch does not take, so an accepted input stops the test with its name. The limits tried
    // include a 257-character owner, 21 events, 24:00, a tone other than start or end, volume 0.05
    // and a lease of 180_001 ms.
    for ((name, attempt) in listOf<Pair<String, () -> Unit>>(
      "blank owner" to { update(owner = " ") },
      "long owner" to { update(owner = "x".repeat(257)) },
      "21 events" to { update(events = List(21) { start2 }) },
      "period" to { update(events = listOf(start2.copy(period = 11))) },
      "time" to { update(events = listOf(start2.copy(time = "24:00"))) },
      "tone" to { update(events = listOf(start2.copy(tone = "ring"))) },
      "empty url" to { update(events = listOf(start2.copy(url = ""))) },
      "foreign url" to { update(events = listOf(start2.copy(url = "https://other.example/static/b.mp3"))) },
      "volume" to { update(level = 0.05) },
      "lease" to { update(lease = 180_001) },
    )) {
      try {
        attempt()
        fail(name)
      } catch (_: IllegalArgumentException) {
      }
    }
    // No rejected update leaves an owner behind.
    assertEquals("", plan.owner)
  }

  @Test
  fun dueGivesTheMinutesBellsEndFirstUntilClaimedOrLeaseEnds() {
    val plan = plan(start2, end1, later)
    val now = seoul("2026-03-02T08:40:20")
    assertEquals(listOf<SchoolBellPlan.Event>(), plan.due(seoul("2026-03-02T08:39:59"), 1_000))
    // At 08:40:20 both 08:40 events are due, end1 first. Claiming end1 leaves start2 due.
    assertEquals(listOf(end1, start2), plan.due(now, 1_000))
    plan.claim(end1, now)
    assertEquals(listOf(start2), plan.due(now, 1_000))
    assertEquals(listOf<SchoolBellPlan.Event>(), plan.due(now, 60_000))
    // A plan loaded at 08:41:05 does not offer the 08:40 bell whose minute had already passed.
    assertEquals(listOf<SchoolBellPlan.Event>(), plan(start2, now = seoul("2026-03-02T08:41:05")).due(now, 1_000))
  }

  @Test
  fun keyHoldsOwnerSeoulDateAndEventAndClaimsKeepTheLatestHundred() {
    val plan = plan(start2)
    val now = seoul("2026-03-02T00:30:00")
    // The date is taken in Seoul. At 00:30 Seoul time it is still the previous day in UTC, yet the
    // key carries the Seoul date.
    assertEquals("teacher-1|2026-03-02|08:40|start|2", plan.key(start2, now))
    // Claims on 101 consecutive days leave 100 keys, and the first day's key is the one dropped.
    repeat(101) { plan.claim(start2, now + it * 86_400_000L) }
    assertEquals(100, plan.fired.size)
    assertTrue(plan.key(start2, now) !in plan.fired)
  }

  @Test
  fun nextWakeIsTodayOrAcrossMidnightInSeoul() {
    val early = SchoolBellPlan.Event(1, "00:10", "start", url)
    val night = seoul("2026-03-02T23:50:00")
    // At 23:50, an event at 00:10 wakes the plan just after midnight, before the 09:30 event.
    assertEquals(seoul("2026-03-03T00:10:00"), plan(early, later, now = night).nextWake(night, 0))
    val morning = seoul("2026-03-02T08:39:30")
    val plan = plan(start2, later)
    assertEquals(seoul("2026-03-02T08:40:00"), plan.nextWake(morning, 0))
    plan.claim(start2, morning)
    // Once start2 is claimed, the next wake moves to the 09:30 event.
    assertEquals(seoul("2026-03-02T09:30:00"), plan.nextWake(morning, 0))
    assertNull(plan.nextWake(morning, 86_400_000))
    assertNull(plan(start2, on = false).nextWake(morning, 0))
  }
}
