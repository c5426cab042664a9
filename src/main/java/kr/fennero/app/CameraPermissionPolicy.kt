/*
 * Decides whether a web page may use the camera: it allows only video capture requests from an
 * HTTPS page on the expected host, served at the QR scan path.
 */
package kr.fennero.app

import java.net.URI

object CameraPermissionPolicy {
    const val VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE"

    fun allows(origin: String, topLevelUrl: String, resources: Array<String>): Boolean =
        resources.isNotEmpty() && resources.all { it == VIDEO_CAPTURE } && runCatching {
            val webOrigin = URI(origin)
            val pageUrl = URI(topLevelUrl)
            // A URL that cannot be parsed makes runCatching return false.
            isTrusted(webOrigin) && isTrusted(pageUrl) &&
                pageUrl.path.trimEnd('/') == "/dashboard/teacher/qr_scan"
        }.getOrDefault(false)

    private fun isTrusted(uri: URI): Boolean =
        uri.scheme.equals("https", true) && uri.host.equals("learning.example", true) &&
            uri.rawUserInfo == null && uri.port in listOf(-1, 443)
}
