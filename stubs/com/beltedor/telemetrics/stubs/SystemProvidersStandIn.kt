/*
 * Stand-in for Android's call log, SMS/MMS and contacts providers, which Robolectric (the host
 * here) does not have. Backed by SQLite tables; it answers the queries that Collector and
 * ContactResolver make, with their projection, selection, arguments and order applied for real,
 * and takes rows through ContentResolver.insert on the same URIs.
 */
package com.beltedor.telemetrics.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils

class SystemProvidersStandIn : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, name TEXT)")
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER, type INTEGER, body TEXT)")
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER)")
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)")
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT)")
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, data1 TEXT, display_name TEXT)")
        return true
    }

    /** The table a URI names, and the MMS id that content://mms/<id>/addr scopes it to. */
    private fun table(uri: Uri): Pair<String, String?> {
        val path = uri.pathSegments
        return when (uri.authority) {
            "call_log" -> "calls" to null
            "sms" -> "sms" to null
            "mms" -> when {
                path.isEmpty() -> "pdu" to null
                path == listOf("part") -> "part" to null
                path.size == 2 && path[1] == "addr" -> "addr" to path[0]
                else -> throw IllegalArgumentException("unknown uri $uri")
            }
            ContactsContract.AUTHORITY -> "phones" to null
            else -> throw IllegalArgumentException("unknown uri $uri")
        }
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        if (uri.pathSegments.firstOrNull() == "phone_lookup") return lookup(uri.lastPathSegment.orEmpty(), projection)
        val (table, msgId) = table(uri)
        if (msgId == null) return db.query(table, projection, selection, selectionArgs, null, null, sortOrder)
        val where = listOfNotNull("msg_id = ?", selection?.let { "($it)" }).joinToString(" AND ")
        return db.query(table, projection, where, arrayOf(msgId) + (selectionArgs ?: emptyArray()), null, null, sortOrder)
    }

    /** PhoneLookup: contacts whose number is the same number as the one asked, however written. */
    private fun lookup(number: String, projection: Array<String>?): Cursor {
        val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
        val out = MatrixCursor(columns)
        db.query("phones", arrayOf("data1", "display_name"), null, null, null, null, "_id").use { c ->
            while (c.moveToNext()) {
                @Suppress("DEPRECATION")
                if (!PhoneNumberUtils.compare(c.getString(0), number)) continue
                out.addRow(columns.map { col ->
                    when (col) {
                        ContactsContract.PhoneLookup.DISPLAY_NAME -> c.getString(1)
                        ContactsContract.PhoneLookup.NUMBER -> c.getString(0)
                        else -> null
                    }
                })
            }
        }
        return out
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, msgId) = table(uri)
        val row = ContentValues(values)
        if (msgId != null) row.put("msg_id", msgId.toLong())
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, row))
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("the app does not update these providers")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("the app does not delete from these providers")
}
