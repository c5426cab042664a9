package kr.fennero.app

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app's start under Robolectric, the Android host here: not a test, and no part of the test
 * command (README). With the learning.example stand-in up, it creates MainActivity as Android does,
 * makes the page's bridge calls listed in the file that -Dcalls names (a line each: the action, a
 * space, the payload), lets the service's main looper and background work run for a second after
 * each, and prints the page loaded and the state after each call. -Dschedule names a schedule file
 * for the stand-in; -Dsession is the session cookie that a login on the page would leave. Robolectric's
 * media player stands in for the device's and plays every file for three minutes.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun run() {
    System.getProperty("schedule")?.let { File(it).copyTo(File(System.getProperty("stub.run"), "schedule.json"), true) }
    CookieManager.getInstance().setCookie(MainActivity.HOME, "session=" + System.getProperty("session", "demo"))
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as MainActivity.PageBridge
    println("page: ${webView.url}")
    val host = ServiceHost()
    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      val action = line.substringBefore(' ')
      bridge.send(action, line.substringAfter(' ', ""))
      host.run(1_000, pace = 1)
      println("$action: ${bridge.state()}")
    }
    host.close()
  }
}
