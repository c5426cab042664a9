package kr.fennero.app

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays Android's part for MusicPlaybackService under Robolectric, for the tests and AppStart: it
 * delivers the Intents that the app starts the service with, runs the main looper while background
 * threads answer, and destroys the service once it has stopped itself.
 */
class ServiceHost {
  private val app = RuntimeEnvironment.getApplication()
  private var controller: ServiceController<MusicPlaybackService>? = null
  private var startId = 0
  val service: MusicPlaybackService? get() = controller?.get()

  fun send(action: String, payload: String = "") {
    app.startService(Intent(app, MusicPlaybackService::class.java).setAction(action).putExtra(MusicPlaybackService.EXTRA_PAYLOAD, payload))
    step(0)
  }

  /** Lets [millis] of device time pass in steps of 100 ms, each with a [pace]th of it in real time. */
  fun run(millis: Long, pace: Long = 10) {
    repeat((millis / 100).toInt()) { step(100, pace) }
  }

  /** Runs the main looper, without moving device time, until [done] holds or 10 s have passed. */
  fun await(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
      step(0)
      if (done()) return true
      Thread.sleep(20)
    }
    return false
  }

  fun close() {
    controller?.destroy()
    controller = null
  }

  private fun step(millis: Long, pace: Long = 10) {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val current = controller ?: Robolectric.buildService(MusicPlaybackService::class.java, intent).create().also { controller = it }
      current.withIntent(intent).startCommand(0, ++startId)
    }
    Thread.sleep(millis / pace)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    if (service?.let { shadowOf(it).isStoppedBySelf } == true) close()
  }
}
