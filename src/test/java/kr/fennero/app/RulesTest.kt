/*
 * Checks the pure rule objects without Robolectric: camera, dashboard root and autofill decisions
 * on URLs, the bell and music priority state, bell URL checks, retry timing and the bell-off
 * cookie. Each test walks accepted and rejected inputs side by side, so a change that loosens a
 * rule shows up as a failed rejection.
 */
package kr.fennero.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
  private val qrPage = "https://learning.example/dashboard/teacher/qr_scan"
  private val video = arrayOf(CameraPermissionPolicy.VIDEO_CAPTURE)

  /**
   * Allowed only for https on the exact host, with no port or user info, on the QR scan path with
   * or without a trailing slash, and for exactly one video capture resource. An extra audio
   * resource, no resources or an unparsable origin such as :: is refused.
   */
  @Test
  fun cameraOnlyForVideoOnTrustedQrPage() {
    assertTrue(CameraPermissionPolicy.allows("https://learning.example", "$qrPage/", video))
    assertFalse(CameraPermissionPolicy.allows("https://learning.example", qrPage, video + "android.webkit.resource.AUDIO_CAPTURE"))
    assertFalse(CameraPermissionPolicy.allows("https://learning.example", qrPage, emptyArray()))
    assertFalse(CameraPermissionPolicy.allows("https://learning.example", "https://learning.example/dashboard/teacher", video))
    assertFalse(CameraPermissionPolicy.allows("http://learning.example", qrPage, video))
    assertFalse(CameraPermissionPolicy.allows("https://learning.example", "https://other.example/dashboard/teacher/qr_scan", video))
    assertFalse(CameraPermissionPolicy.allows("https://user@learning.example", qrPage, video))
    assertFalse(CameraPermissionPolicy.allows("https://learning.example:8443", qrPage, video))
    assertFalse(CameraPermissionPolicy.allows("::", qrPage, video))
  }

  @Test
  fun dashboardRootsOnTrustedHost() {
    // /dashboard/teacher and /company_admin/dashboard/ count as roots. An explicit :443 still
    // matches the default https port, while :8443, http, another host, user info and unparsable
    // text do not.
    assertTrue(DashboardNavigationPolicy.isRoot("https://learning.example/dashboard/teacher"))
    assertTrue(DashboardNavigationPolicy.isRoot("https://learning.example:443/company_admin/dashboard/"))
    assertFalse(DashboardNavigationPolicy.isRoot("https://learning.example/dashboard/teacher/music"))
    assertFalse(DashboardNavigationPolicy.isRoot("http://learning.example/dashboard/teacher"))
    assertFalse(DashboardNavigationPolicy.isRoot("https://other.example/dashboard/teacher"))
    assertFalse(DashboardNavigationPolicy.isRoot("https://user@learning.example/dashboard/teacher"))
    assertFalse(DashboardNavigationPolicy.isRoot("https://learning.example:8443/dashboard/teacher"))
    assertFalse(DashboardNavigationPolicy.isRoot("not a url"))
  }

  @Test
  fun autofillOffOnLoginPagesAndInKiosk() {
    assertTrue(LoginAutofillPolicy.shouldDisable("https://learning.example/login", false))
    assertTrue(LoginAutofillPolicy.shouldDisable("https://learning.example/admin_login/", false))
    assertTrue(LoginAutofillPolicy.shouldDisable("not a url", true))
    assertFalse(LoginAutofillPolicy.shouldDisable("https://learning.example/dashboard/teacher", false))
    assertFalse(LoginAutofillPolicy.shouldDisable("https://other.example/login", false))
    assertFalse(LoginAutofillPolicy.shouldDisable("http://learning.example/login", false))
  }

  @Test
  fun bellPriorityRemembersMusicWishAcrossBells() {
    val priority = MusicBellPriority()
    priority.musicIntent(true)
    priority.begin(false)
    priority.begin(true)
    assertTrue(priority.active)
    assertFalse(priority.finish())
    assertFalse(priority.active)

    priority.begin(false)
    priority.musicIntent(true)
    assertTrue(priority.finish())
    assertFalse(priority.finish())

    priority.begin(true)
    priority.cancel()
    assertFalse(priority.active)
    assertFalse(priority.finish())
  }

  @Test
  fun bellUrlsOnlyFromTrustedMediaPaths() {
    assertTrue(MusicBellPriority.allowedUrl(""))
    assertTrue(MusicBellPriority.allowedUrl("https://learning.example/static/bell.mp3"))
    assertTrue(MusicBellPriority.allowedUrl("https://learning.example:443/m/company/teacher_music/a.mp3"))
    for (url in listOf(
      "http://learning.example/static/bell.mp3",
      "https://other.example/static/bell.mp3",
      "https://learning.example:8443/static/bell.mp3",
      "https://user@learning.example/static/bell.mp3",
      "https://learning.example/static/bell.mp3#x",
      "https://learning.example/static/../admin/bell.mp3",
      "https://learning.example/media/bell.mp3",
      "https://learning.example/static/ bell.mp3",
    )) assertFalse(url, MusicBellPriority.allowedUrl(url))
  }

  @Test
  fun recoveryRetriesThreeTimesThenGivesUp() {
    val policy = MusicRecoveryPolicy()
    assertEquals(MusicRecoveryPolicy.Retry(1_500L, false), policy.nextFailure())
    assertEquals(MusicRecoveryPolicy.Retry(3_000L, true), policy.nextFailure())
    assertEquals(MusicRecoveryPolicy.Retry(6_000L, true), policy.nextFailure())
    assertNull(policy.nextFailure())
    policy.reset()
    assertEquals(MusicRecoveryPolicy.Retry(1_500L, false), policy.nextFailure())
  }

  @Test
  fun bellOffOnlyForExactCookiePair() {
    assertTrue(schoolBellDisabledOnDevice("session=a; __Host-fennero-school-bell=off"))
    assertFalse(schoolBellDisabledOnDevice("__Host-fennero-school-bell=offline"))
    assertFalse(schoolBellDisabledOnDevice("x__Host-fennero-school-bell=off"))
    assertFalse(schoolBellDisabledOnDevice(""))
  }
}
