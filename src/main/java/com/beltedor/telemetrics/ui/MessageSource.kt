package com.beltedor.telemetrics.ui

/** Filtre de source : ensemble des clés `app` correspondantes (null pour toutes). */
enum class MessageSource(val apps: Set<String>?) {
    ALL(null),
    /**
     * One SMS filter matches both the sms and mms app keys.
     */
    SMS(setOf("sms", "mms")),
    WHATSAPP(setOf("whatsapp")),
    DELTACHAT(setOf("deltachat")),
    SIGNAL(setOf("signal")),
    CONVERSATIONS(setOf("conversations")),
}
