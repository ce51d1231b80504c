/*
 * Exposes the app's configuration and status as typed properties over one private
 * SharedPreferences file. Nothing is cached: each getter reads the stored value and falls back to
 * a default when the key is absent. Each setter writes through apply(), which updates memory at
 * once and disk in the background. The salt is the one value created on demand; it is generated on
 * first read and kept from then on.
 */
package com.beltedor.telemetrics.data

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/** All user-tunable configuration, persisted in plain SharedPreferences. */
class Settings(context: Context) {

    /**
     * Using the application context means a long-held Settings does not keep an Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        "telemetrics_settings", Context.MODE_PRIVATE,
    )

    var pseudonymize: Boolean
        get() = prefs.getBoolean(KEY_PSEUDO, true)
        set(v) = prefs.edit().putBoolean(KEY_PSEUDO, v).apply()

    /** Export tree URI, stored as a string. */
    var exportTreeUri: String?
        get() = prefs.getString(KEY_TREE, null)
        set(v) = prefs.edit().putString(KEY_TREE, v).apply()

    var exportFrequency: ExportFrequency
        get() = runCatching {
            // A missing key falls back to "OFF". A stored name that matches no constant makes
            // valueOf throw, and runCatching turns that into OFF as well.
            ExportFrequency.valueOf(prefs.getString(KEY_FREQ, null) ?: "OFF")
        }.getOrDefault(ExportFrequency.OFF)
        set(v) = prefs.edit().putString(KEY_FREQ, v.name).apply()

    /** Whether collection runs periodically. */
    var periodicCollect: Boolean
        get() = prefs.getBoolean(KEY_COLLECT, true)
        set(v) = prefs.edit().putBoolean(KEY_COLLECT, v).apply()

    /** Maximum reply gap, in hours. */
    var maxReplyGapHours: Long
        get() = prefs.getLong(KEY_GAP, 168L) // 7 days default
        set(v) = prefs.edit().putLong(KEY_GAP, v).apply()

    // ---- status ----
    var lastCollectAt: Long
        get() = prefs.getLong(KEY_LAST_COLLECT, 0L)
        set(v) = prefs.edit().putLong(KEY_LAST_COLLECT, v).apply()

    /**
     * Reads 0 until first written, like lastCollectAt.
     */
    var lastExportAt: Long
        get() = prefs.getLong(KEY_LAST_EXPORT, 0L)
        set(v) = prefs.edit().putLong(KEY_LAST_EXPORT, v).apply()

    var lastExportStatus: String?
        get() = prefs.getString(KEY_LAST_EXPORT_STATUS, null)
        set(v) = prefs.edit().putString(KEY_LAST_EXPORT_STATUS, v).apply()

    /** Stored per-device salt; a random one is generated and saved on first use. */
    fun getSalt(): String {
        var s = prefs.getString(KEY_SALT, null)
        if (s == null) {
            val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // Each byte becomes two lowercase hex digits, so 16 bytes give a 32-character string;
            // a byte of -1 formats as "ff".
            s = bytes.joinToString("") { "%02x".format(it) }
            prefs.edit().putString(KEY_SALT, s).apply()
        }
        return s
    }

    /**
     * Renaming a key orphans the value stored under the old name, and the getter then returns its
     * default.
     */
    private companion object {
        const val KEY_PSEUDO = "pseudonymize"
        const val KEY_TREE = "export_tree_uri"
        const val KEY_FREQ = "export_frequency"
        const val KEY_COLLECT = "periodic_collect"
        const val KEY_GAP = "max_reply_gap_hours"
        const val KEY_SALT = "salt"
        const val KEY_LAST_COLLECT = "last_collect_at"
        const val KEY_LAST_EXPORT = "last_export_at"
        const val KEY_LAST_EXPORT_STATUS = "last_export_status"
    }
}
