/*
 * Decides when autofill should be off: always while kiosk mode is active, and otherwise only on
 * the login or admin login pages of the HTTPS host.
 */
package kr.fennero.app

import java.net.URI

internal object LoginAutofillPolicy {
    fun shouldDisable(url: String, kioskActive: Boolean): Boolean {
        if (kioskActive) return true
        return runCatching {
            val uri = URI(url)
            uri.scheme.equals("https", true) &&
                uri.host.equals("learning.example", true) &&
                uri.rawUserInfo == null &&
                uri.port in listOf(-1, 443) &&
                uri.rawPath.trimEnd('/') in setOf("/login", "/admin_login")
        }.getOrDefault(false)
    }
}
