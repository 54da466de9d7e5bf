/*
 * Forwards each new vibration setting to its callback. It calls triggerVibration with 100 only
 * when the setting is turned on, so switching vibration off gives no buzz.
 */
package com.raldavio.rec

import android.content.Context

internal class VibrationToggleHandler(
    private val onVibrationEnabledChange: (Boolean) -> Unit,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        onVibrationEnabledChange(newValue)
        if (newValue) {
            triggerVibration(context, 100)
        }
    }
}
