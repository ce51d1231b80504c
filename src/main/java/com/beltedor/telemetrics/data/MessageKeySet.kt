/*
 * Keeps message keys as contact|second|direction strings in a hash set, matching lookups against
 * neighbouring seconds.
 */
package com.beltedor.telemetrics.data

// Set of message keys, stored as contact|second|direction.
class MessageKeySet(keys: Collection<MessageKey>) {
    private val set: HashSet<String> = HashSet<String>().also { result ->
        for (key in keys) {
            result.add(id(key.contactKey, key.timestamp / 1000L, key.outgoing))
        }
    }

    private fun id(contact: String, sec: Long, out: Boolean): String = "$contact|$sec|$out"

    fun contains(contact: String, timestamp: Long, outgoing: Boolean): Boolean {
        // For timestamp 12999, s is 12 and seconds 11 to 13 are probed, so stored timestamps 11000
        // through 13999 match.
        val s = timestamp / 1000L
        // Matches within one second either side.
        return (s - 1..s + 1).any { set.contains(id(contact, it, outgoing)) }
    }

    fun add(contact: String, timestamp: Long, outgoing: Boolean) {
        set.add(id(contact, timestamp / 1000L, outgoing))
    }
}
