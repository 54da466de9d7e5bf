/*
 * Binds one fixed interval option: each call passes opt to the change callback, then vibrates.
 */
package com.raldavio.rec

import android.content.Context

internal class IntervalOptionHandler(
    private val onIntervalSecondsChange: (Int) -> Unit,
    private val opt: Int,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        onIntervalSecondsChange(opt)
        triggerVibration(context, 100)
    }
}
