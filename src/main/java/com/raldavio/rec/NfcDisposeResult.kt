/*
 * Cleanup for NFC handling: it registers a null tag callback with a predicate that always returns
 * false, then disables NFC dispatch.
 */
package com.raldavio.rec

import androidx.compose.runtime.DisposableEffectResult

internal class NfcDisposeResult(
    private val registerNfcCallback: (((String) -> Unit)?, () -> Boolean) -> Unit,
    private val disableNfcDispatch: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        registerNfcCallback(null, NfcDisabledPredicate)
        disableNfcDispatch()
    }
}
