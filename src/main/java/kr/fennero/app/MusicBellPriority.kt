/*
 * Tracks a bell that interrupts music. begin records whether music was playing, musicIntent
 * updates that wish while the bell is active, and finish says whether to resume music and then
 * clears the state. cancel clears the state without resuming.
 */
package kr.fennero.app

import java.net.URI

internal class MusicBellPriority {
    var active = false
        private set
    private var wantsMusic = false

    fun begin(requestedPlayback: Boolean) {
        // A repeated begin keeps the earlier wish, so a second bell does not overwrite it.
        if (!active) wantsMusic = requestedPlayback
        active = true
    }

    fun musicIntent(play: Boolean) {
        if (active) wantsMusic = play
    }

    fun finish(): Boolean {
        val resume = active && wantsMusic
        active = false
        wantsMusic = false
        return resume
    }

    fun cancel() {
        active = false
        wantsMusic = false
    }

    companion object {
        fun allowedUrl(url: String): Boolean {
            if (url.isEmpty()) return true
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            return uri.scheme == "https" &&
                uri.host in setOf("learning.example", "") &&
                uri.port in setOf(-1, 443) &&
                uri.userInfo == null &&
                uri.fragment == null &&
                uri.path.split('/').none { it == "." || it == ".." } &&
                (uri.path.startsWith("/m/company/teacher_music/") ||
                    uri.path.startsWith("/static/"))
        }
    }
}
