package com.beltedor.telemetrics

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.beltedor.telemetrics.data.TelemetricsDao
import com.beltedor.telemetrics.data.TelemetricsDatabase
import com.beltedor.telemetrics.stubs.DocumentsStandIn
import com.beltedor.telemetrics.ui.MainViewModel
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

fun app(): Application = ApplicationProvider.getApplicationContext()

/** The database is a process-wide singleton: each test starts from empty tables. */
fun emptyDatabase() = thread { TelemetricsDatabase.get(app()).clearAllTables() }.join()

/** Clicks the control with that text once it is enabled (actions are disabled while a job runs). */
fun ComposeTestRule.click(text: String) {
    val node = hasText(text) and hasClickAction()
    waitUntil(10_000) { onAllNodes(node and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNode(node).performClick()
    waitForIdle()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Draws a window's view tree into a PNG (needs GraphicsMode NATIVE). */
fun screenshot(view: View, file: File) {
    file.parentFile?.mkdirs()
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Scrolls the screen's list until the node with that text is composed. */
fun ComposeTestRule.scrollTo(text: String) {
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    waitForIdle()
}

fun <T> db(block: suspend TelemetricsDao.() -> T): T = runBlocking { TelemetricsDatabase.get(app()).dao().block() }

fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
    for ((k, v) in pairs) when (v) {
        null -> putNull(k)
        is Int -> put(k, v)
        is Long -> put(k, v)
        else -> put(k, v.toString())
    }
}

/** Puts a file into the documents stand-in; its URI is what the document picker would answer. */
fun document(docs: DocumentsStandIn, name: String, bytes: ByteArray): Uri {
    File(docs.root, name).writeBytes(bytes)
    return DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, name)
}

/** Taps a button that opens a picker, then answers the picker with [uri]. */
fun AndroidComposeTestRule<*, out ComponentActivity>.pick(button: String, uri: Uri) {
    scrollTo(button)
    click(button)
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    waitForIdle()
}

/** A tar archive: one 512-byte ustar header per entry, data padded to 512 bytes, two zero blocks. */
fun tar(vararg entries: Triple<String, Char, ByteArray>, prefix: String = ""): ByteArray {
    val out = ByteArrayOutputStream()
    for ((name, type, data) in entries) {
        val h = ByteArray(512)
        name.toByteArray().copyInto(h, 0)
        "%011o".format(data.size).toByteArray().copyInto(h, 124)
        h[156] = type.code.toByte()
        "ustar".toByteArray().copyInto(h, 257)
        prefix.toByteArray().copyInto(h, 345)
        out.write(h)
        out.write(data)
        out.write(ByteArray((512 - data.size % 512) % 512))
    }
    out.write(ByteArray(1024))
    return out.toByteArray()
}

/** Waits for the view model's background job to end, so that none outlives the test. */
fun AndroidComposeTestRule<*, out ComponentActivity>.waitForJob() =
    waitUntil(10_000) { !ViewModelProvider(activity)[MainViewModel::class.java].busy.value }
