/*
 * Wraps setPeriodicCollect as a (Boolean) -> Unit callback, passing the flag through unchanged.
 */
package com.beltedor.telemetrics.ui

internal class SetPeriodicCollectReference(
    private val receiver: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setPeriodicCollect(enabled)
    }
}
