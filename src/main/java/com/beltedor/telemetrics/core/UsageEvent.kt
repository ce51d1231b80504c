package com.beltedor.telemetrics.core

/** Événement d'utilisation d'une application à un instant donné. */
data class UsageEvent(
    val timeMillis: Long,
    val packageName: String,
    val kind: Kind,
) {
    /**
     * SCREEN_OFF events still carry a non-null packageName.
     */
    enum class Kind { FOREGROUND, BACKGROUND, SCREEN_OFF }
}
