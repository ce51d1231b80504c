/*
 * Builds a PermissionState for the Data tab from live system queries, with no caching. The three
 * runtime permissions go through ContextCompat, usage access through the app-op mode, and
 * notification access through the enabled-listener package list. A state built before the user
 * returns from a settings screen therefore goes stale.
 */
package com.beltedor.telemetrics.collect

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Lecture des autorisations d'exécution et des accès spéciaux (utilisation, notifications). */
object Permissions {

    fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** L'accès aux données d'utilisation est un app-op, accordé dans les réglages du système. */
    fun hasUsageAccess(context: Context): Boolean {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From Q onward unsafeCheckOpNoThrow is used; older releases use the deprecated
        // checkOpNoThrow with the same op, uid and package, so both give the same kind of mode.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        // Only MODE_ALLOWED counts as granted, so MODE_IGNORED, MODE_ERRORED or MODE_DEFAULT all
        // read as no usage access.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun state(context: Context) = PermissionState(
        callLog = granted(context, Manifest.permission.READ_CALL_LOG),
        sms = granted(context, Manifest.permission.READ_SMS),
        contacts = granted(context, Manifest.permission.READ_CONTACTS),
        usageAccess = hasUsageAccess(context),
        notificationListener = context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context),
    )
}
