package com.beltedor.telemetrics.collect

import android.content.Context
import android.content.pm.PackageManager

/**
 * Résout le nom lisible d'une application depuis son package (avec mise en cache).
 * Renvoie null si le package est introuvable.
 */
class AppLabels(private val context: Context) {

    private val cache = HashMap<String, String?>()

    /**
     * getOrPut treats a stored null as absent, so an unknown package is looked up again on every
     * call.
     */
    fun label(pkg: String): String? = cache.getOrPut(pkg) {
        try {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }
}
