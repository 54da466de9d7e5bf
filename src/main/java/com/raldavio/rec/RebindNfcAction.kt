/*
 * Wraps the rebind-NFC callback so each call runs it, then vibrates with 100.
 */
package com.raldavio.rec

import android.content.Context

internal class RebindNfcAction(
    private val onRebindNfcClick: () -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        onRebindNfcClick()
        triggerVibration(context, 100)
    }
}
