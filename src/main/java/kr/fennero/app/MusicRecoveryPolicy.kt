/*
 * Plans retries after playback failures: waits of 1.5, 3 and 6 seconds, moving to the next track
 * from the second failure on, then returns null until reset.
 */
package kr.fennero.app

internal class MusicRecoveryPolicy {
    private var failures = 0

    data class Retry(val delayMillis: Long, val advanceTrack: Boolean)

    fun reset() {
        failures = 0
    }

    fun nextFailure(): Retry? {
        val index = failures
        failures += 1
        val delay = listOf(1_500L, 3_000L, 6_000L).getOrNull(index) ?: return null
        return Retry(delay, advanceTrack = index > 0)
    }
}
