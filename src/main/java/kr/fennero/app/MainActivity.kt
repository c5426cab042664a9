/*
 * Shows the learning site in a single WebView with JavaScript on, and applies three rules through
 * policy objects: autofill is set at each page start, camera requests are checked against the
 * request origin and the page shown, and Back walks history only below a dashboard root. Page
 * scripts reach MusicPlaybackService only through PageBridge, which forwards listed actions and
 * returns the service's state JSON. When the app is device owner, it allowlists itself and enters
 * lock task before HOME loads.
 */
package kr.fennero.app

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
  private lateinit var webView: WebView
  /**
   * The web request waiting on the system camera dialog. It is set in onPermissionRequest, then
   * taken and cleared in onRequestPermissionsResult.
   */
  private var cameraRequest: PermissionRequest? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = object : WebViewClient() {
      override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Runs on every page start, so the setting follows each navigation. In kiosk mode the
        // policy can turn autofill off on any page, and NO_EXCLUDE_DESCENDANTS also covers the
        // views inside the WebView.
        view.importantForAutofill = if (LoginAutofillPolicy.shouldDisable(url, kioskActive())) {
          View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        } else {
          View.IMPORTANT_FOR_AUTOFILL_AUTO
        }
      }
    }
    webView.webChromeClient = object : WebChromeClient() {
      override fun onPermissionRequest(request: PermissionRequest) {
        when {
          // The policy check comes first, so a page it refuses is denied even when the app already
          // holds the camera permission. A WebView with no URL yet is checked as an empty string.
          !CameraPermissionPolicy.allows(request.origin.toString(), webView.url.orEmpty(), request.resources) -> request.deny()
          checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> request.grant(request.resources)
          else -> {
            // The policy allows the request but the OS permission is missing, so the request is
            // parked and the system dialog decides it.
            cameraRequest = request
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
          }
        }
      }
    }
    webView.addJavascriptInterface(PageBridge(), BRIDGE_NAME)
    setContentView(webView)
    val policy = getSystemService(DevicePolicyManager::class.java)
    // setLockTaskPackages is only allowed for a device owner. With the package allowlisted,
    // startLockTask gives locked rather than pinned mode. Doing this before loadUrl lets the first
    // page start already see kiosk state.
    if (policy.isDeviceOwnerApp(packageName)) {
      policy.setLockTaskPackages(ComponentName(this, FenneroDeviceAdminReceiver::class.java), arrayOf(packageName))
      startLockTask()
    }
    webView.loadUrl(HOME)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // With nothing pending there is nothing to answer. The field is cleared before answering, so a
    // repeated result cannot answer twice. An empty grantResults, as a cancelled dialog gives,
    // denies.
    val request = cameraRequest ?: return
    cameraRequest = null
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) request.grant(request.resources) else request.deny()
  }

  override fun onBackPressed() {
    // Below a root with history, Back steps back in the page. On a root such as
    // /dashboard/teacher, or with no history, the activity handles Back and finishes.
    if (!DashboardNavigationPolicy.isRoot(webView.url.orEmpty()) && webView.canGoBack()) webView.goBack() else super.onBackPressed()
  }

  /**
   * True for pinned mode as well as locked mode.
   */
  private fun kioskActive() =
    getSystemService(ActivityManager::class.java).lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE

  /**
   * The page's one bridge: it hands each page action with its payload to MusicPlaybackService and
   * reads the service's state.
   */
  inner class PageBridge {
    @JavascriptInterface
    fun send(action: String, payload: String) {
      // The page sends a short action such as START. A built name outside PAGE_ACTIONS, such as
      // the one from SCHEDULE_TICK, starts nothing.
      val name = "kr.fennero.app.music.$action"
      if (name !in PAGE_ACTIONS) return
      startService(
        Intent(this@MainActivity, MusicPlaybackService::class.java)
          .setAction(name)
          .putExtra(MusicPlaybackService.EXTRA_PAYLOAD, payload),
      )
    }

    @JavascriptInterface
    fun state(): String = MusicPlaybackService.stateJson()
  }

  companion object {
    const val HOME = "https://learning.example/"
    const val BRIDGE_NAME = "FenneroApp"
    private const val CAMERA_REQUEST = 2404
    /**
     * The actions the page may send. The schedule tick is not among them, so only the app can send
     * it.
     */
    private val PAGE_ACTIONS = setOf(
      MusicPlaybackService.ACTION_START,
      MusicPlaybackService.ACTION_CONTROL,
      MusicPlaybackService.ACTION_PAUSE,
      MusicPlaybackService.ACTION_RESUME,
      MusicPlaybackService.ACTION_NEXT,
      MusicPlaybackService.ACTION_STOP,
      MusicPlaybackService.ACTION_LOGOUT,
      MusicPlaybackService.ACTION_BELL,
      MusicPlaybackService.ACTION_BELL_STOP,
      MusicPlaybackService.ACTION_SCHEDULE_SYNC,
    )
  }
}
