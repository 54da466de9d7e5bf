/*
 * Forwards each new NFC-trigger value to its callback, then calls triggerVibration with 100 for
 * either value.
 */
package com.raldavio.rec

import android.content.Context

internal class NfcTriggerToggleHandler(
    private val onNfcTriggerEnabledChange: (Boolean) -> Unit,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        onNfcTriggerEnabledChange(newValue)
        triggerVibration(context, 100)
    }
}
