package com.beltedor.telemetrics.core

/**
 * One observed turn-taking pair: one side sent a message, and the other side — me or them —
 * posted the next one soon after.
 *
 * `contactKey` is the other party, even when it was them who replied; `byMe` says which side
 * answered. `promptAt`/`replyAt` are epoch millis.
 */
data class Reply(
    val app: String,
    val threadKey: String,
    val contactKey: String,
    val byMe: Boolean,
    val promptAt: Long,
    val replyAt: Long,
) {
    /**
     * Integer division truncates, so a 1999 ms gap counts as 1 second.
     */
    val seconds: Long get() = (replyAt - promptAt) / 1000
}
