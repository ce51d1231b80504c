package com.beltedor.telemetrics

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.beltedor.telemetrics.data.TelemetricsDatabase
import java.io.File
import kotlin.concurrent.thread

fun app(): Application = ApplicationProvider.getApplicationContext()

/** The database is a process-wide singleton: each test starts from empty tables. */
fun emptyDatabase() = thread { TelemetricsDatabase.get(app()).clearAllTables() }.join()

fun ComposeTestRule.click(text: String) {
    onNode(hasText(text) and hasClickAction(), useUnmergedTree = false).performClick()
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
