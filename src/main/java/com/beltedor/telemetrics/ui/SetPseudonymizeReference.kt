/*
 * Wraps setPseudonymize as a (Boolean) -> Unit callback, passing the flag through unchanged.
 */
package com.beltedor.telemetrics.ui

internal class SetPseudonymizeReference(
    private val receiver: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setPseudonymize(enabled)
    }
}
