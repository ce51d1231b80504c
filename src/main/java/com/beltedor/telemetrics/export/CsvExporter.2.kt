package com.beltedor.telemetrics.export

/** Canal affiché (confondu SMS/MMS) et adresse associée au correspondant, si c'en a une. */
fun channelOf(app: String): String = if (app == "mms") "sms" else app

/**
 * Empty SMS keys, and Delta Chat keys that are groups or lack '@', give null.
 */
fun addressOf(app: String, contactKey: String): String? = when (app) {
    "sms", "mms" -> contactKey.ifEmpty { null }
    "deltachat" -> contactKey.removePrefix("deltachat:").takeIf { it.contains('@') && !it.startsWith("group:") }
    else -> null
}
