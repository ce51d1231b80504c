/*
 * Wraps the view model's exportNow as a () -> Unit callback value.
 */
package com.beltedor.telemetrics.ui

internal class ExportNowReference(
    private val receiver: MainViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.exportNow()
    }
}
