/*
 * Wraps the view model's collectNow as a () -> Unit callback value.
 */
package com.beltedor.telemetrics.ui

internal class CollectNowReference(
    private val receiver: MainViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.collectNow()
    }
}
