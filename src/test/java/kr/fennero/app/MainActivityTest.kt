/*
 * Checks MainActivity under Robolectric: the start page and bridge, camera gating, Back, autofill
 * and kiosk entry. The helpers build the activity through setup, take the WebView out of the
 * content view, and fake a page load with open. A shared ServiceHost delivers the service starts
 * that the bridge causes. It is closed after each test, so no service outlives a test.
 */
package kr.fennero.app

import android.Manifest
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ServiceHost()

  /**
   * A fake web request that always asks for video capture and records the answer. A null answer
   * means the request is still pending.
   */
  private class Request(private val page: String) : PermissionRequest() {
    var answer: String? = null
    override fun getOrigin(): Uri = Uri.parse(page)
    override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
    override fun grant(resources: Array<String>) { answer = "granted" }
    override fun deny() { answer = "denied" }
  }

  private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * The WebView is child 0 of the content view, as set by setContentView.
   */
  private fun MainActivity.webView() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

  /**
   * The shadow is told to run the client's page-load callbacks, so onPageStarted updates autofill.
   * The pushed history entry gives canGoBack something to report. Idling the main looper runs
   * whatever the load posted.
   */
  private fun WebView.open(url: String) {
    shadowOf(this).performSuccessfulPageLoadClientCallbacks()
    shadowOf(this).pushEntryToHistory(url)
    loadUrl(url)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @After
  fun tearDown() = host.close()

  @Test
  fun startsOnLearningPageWithBridgeToService() {
    val url = "https://learning.example/m/company/teacher_music/one.mp3"
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(180_000, 0))
    val webView = start().webView()
    assertEquals("https://learning.example/", shadowOf(webView).lastLoadedUrl)
    assertTrue(webView.settings.javaScriptEnabled)

    val bridge = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as MainActivity.PageBridge
    // SCHEDULE_TICK is not a page action, so no service start is queued.
    bridge.send("SCHEDULE_TICK", "")
    assertNull(shadowOf(app).peekNextStartedService())
    bridge.send("START", """{"playlist":[{"":"t1","name":"One","url":"$url"}]}""")
    // Track ids sit under the empty key in the playlist entries. The test waits until the service
    // reports t1 as current.
    assertTrue(host.await { JSONObject(bridge.state()).getString("track_id") == "t1" })
  }

  @Test
  fun cameraIsGrantedOnlyToQrScanPage() {
    val activity = start()
    val webView = activity.webView()
    // The shown page is the QR scan page, while the request's origin is the site root. The policy
    // uses both.
    webView.open("https://learning.example/dashboard/teacher/qr_scan")
    val chrome = shadowOf(webView).webChromeClient

    val qr = Request("https://learning.example/")
    // The app does not hold CAMERA yet, so the request is parked, the system is asked and no
    // answer is given.
    chrome.onPermissionRequest(qr)
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    assertNull(qr.answer)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals("granted", qr.answer)

    // Denied at once, although CAMERA is now granted, because the policy check runs before the
    // permission check.
    val other = Request("https://elsewhere.example/")
    chrome.onPermissionRequest(other)
    assertEquals("denied", other.answer)
  }

  @Test
  fun backGoesBackBelowRootAndLeavesAtRoot() {
    val activity = start()
    val webView = activity.webView()
    webView.open("https://learning.example/dashboard/teacher")
    webView.open("https://learning.example/dashboard/teacher/music")
    // Below the root, Back calls goBack once and the activity keeps running.
    activity.onBackPressed()
    assertEquals(1, shadowOf(webView).goBackInvocations)
    assertFalse(activity.isFinishing)

    // The shadow's goBack does not change the URL, so the root page is opened by hand before Back
    // is tested on it.
    webView.open("https://learning.example/dashboard/teacher")
    activity.onBackPressed()
    assertEquals(1, shadowOf(webView).goBackInvocations)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun autofillIsOffOnLoginPageOnly() {
    val webView = start().webView()
    webView.open("https://learning.example/login")
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, webView.importantForAutofill)
    webView.open("https://learning.example/dashboard/teacher")
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_AUTO, webView.importantForAutofill)
  }

  @Test
  fun deviceOwnerEntersKiosk() {
    val policy = app.getSystemService(DevicePolicyManager::class.java)
    shadowOf(policy).setDeviceOwner(ComponentName(app, FenneroDeviceAdminReceiver::class.java))
    val webView = start().webView()
    assertTrue(policy.isLockTaskPermitted(app.packageName))
    val activities = app.getSystemService(ActivityManager::class.java)
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activities.lockTaskModeState)
    webView.open("https://learning.example/dashboard/teacher")
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, webView.importantForAutofill)
  }
}
