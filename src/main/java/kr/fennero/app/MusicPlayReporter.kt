/*
 * Reports the start of a music play to the server in the background, using the WebView session
 * cookie and a CSRF token. report builds the JSON body on the caller's thread and hands it to one
 * worker thread. That thread's queue holds 32 tasks and drops the oldest when full. Each task
 * posts through send and tries again once when the result is 5xx. close stops new reports, while
 * queued ones still run.
 */
package kr.fennero.app

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class MusicPlayReporter {
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(32),
        ThreadPoolExecutor.DiscardOldestPolicy()
    )

    fun report(eventId: String, csrf: String, trackId: String = "", bellUrl: String = "") {
        // Nothing is queued without a CSRF token or a cookie, or after close.
        if (csrf.isBlank() || executor.isShutdown) return
        val cookie = runCatching { CookieManager.getInstance().getCookie(ENDPOINT) }.getOrNull().orEmpty()
        if (cookie.isBlank()) return
        val body = JSONObject()
            .put("event_id", eventId)
            .put(if (trackId.isNotBlank()) "track_id" else "url", if (trackId.isNotBlank()) trackId else bellUrl)
            .toString()
            .toByteArray(Charsets.UTF_8)
        executor.execute {
            // Tries at most twice, retrying only on server errors or failed requests.
            repeat(2) {
                // A thrown request counts as 503, so it is retried like a server error.
                val status = runCatching { send(cookie, csrf, body) }.getOrDefault(503)
                if (status < 500 || Thread.currentThread().isInterrupted) return@execute
            }
        }
    }

    private fun send(cookie: String, csrf: String, body: ByteArray): Int {
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            // Redirects are not followed, so a 3xx status ends the loop without a retry.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("", csrf)
            connection.setRequestProperty("X-FenneRo-Background", "1")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    fun close() = executor.shutdown()

    private companion object {
        const val ENDPOINT = "https://learning.example/dashboard/teacher/api/music/play-start"
    }
}
