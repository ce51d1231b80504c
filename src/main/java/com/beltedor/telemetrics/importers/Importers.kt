package com.beltedor.telemetrics.importers

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** Nom du fichier importé (pour suggérer celui de la discussion), null si indéterminé. */
fun displayName(context: Context, uri: Uri): String? =
    runCatching {
        // Any exception, a null cursor or an empty cursor gives null instead of failing.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()
