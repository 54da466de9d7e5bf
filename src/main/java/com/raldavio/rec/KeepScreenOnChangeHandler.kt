/*
 * Forwards each new keep-screen-on value to its callback, then calls triggerVibration with 100 for
 * either value.
 */
package com.raldavio.rec

import android.content.Context

internal class KeepScreenOnChangeHandler(
    private val onKeepScreenOnChange: (Boolean) -> Unit,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        onKeepScreenOnChange(newValue)
        triggerVibration(context, 100)
    }
}
