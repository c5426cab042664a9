/*
 * Checks whether a URL is one of the fixed dashboard root pages on the HTTPS host, and treats any
 * URL that cannot be parsed as not a root.
 */
package kr.fennero.app

import java.net.URI

object DashboardNavigationPolicy {
    private val roots = setOf(
        "/dashboard/teacher",
        "/dashboard/director",
        "/dashboard/student",
        "/dashboard/parent",
        "/dashboard_admin",
        "/company_admin/dashboard"
    )

    fun isRoot(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme.equals("https", true) && uri.host.equals("learning.example", true) &&
            uri.rawUserInfo == null && uri.port in listOf(-1, 443) &&
            uri.rawPath.trimEnd('/') in roots
    }.getOrDefault(false)
}
