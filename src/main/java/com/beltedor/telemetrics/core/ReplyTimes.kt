/*
 * Splits messages into threads by app and thread key, sorts each thread by time and walks it
 * keeping `prev`, the first message of the current run from one side. Each switch of side that
 * comes within the gap limit becomes one Reply.
 */
package com.beltedor.telemetrics.core

/** Extracts [Reply] pairs from a chronological message corpus, thread by thread. */
object ReplyTimes {
    /** Longest prompt-to-reply gap still counted as a reply: one week. */
    const val DEFAULT_MAX_GAP_MILLIS = 7L * 24 * 60 * 60 * 1000

    fun compute(
        messages: List<ThreadMessage>,
        maxGapMillis: Long = DEFAULT_MAX_GAP_MILLIS,
    ): List<Reply> {
        val replies = mutableListOf<Reply>()
        val byThread = messages.groupBy { it.app to it.threadKey }
        for (thread in byThread.values) {
            val ordered = thread.sortedBy { it.timeMillis }
            var prev: ThreadMessage? = null
            for (msg in ordered) {
                val p = prev
                if (p == null) {
                    prev = msg
                    continue
                }
                if (msg.outgoing != p.outgoing) {
                    val gap = msg.timeMillis - p.timeMillis
                    if (gap in 0..maxGapMillis) {
                        // Whichever side answered, the key comes from the incoming message.
                        val contactKey = if (msg.outgoing) p.contactKey else msg.contactKey
                        replies += Reply(
                            app = msg.app,
                            threadKey = msg.threadKey,
                            contactKey = contactKey,
                            byMe = msg.outgoing,
                            promptAt = p.timeMillis,
                            replyAt = msg.timeMillis,
                        )
                    }
                    // `prev` moves even when the gap was too long, so the next pairing starts from
                    // here.
                    prev = msg
                }
                // A same-side follow-up doesn't displace `prev`.
            }
        }
        // Replies from all threads come back interleaved in reply-time order.
        return replies.sortedBy { it.replyAt }
    }
}
