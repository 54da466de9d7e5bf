/*
 * Wraps an about-click callback so each call runs it, then triggerVibration with 100.
 */
package com.raldavio.rec

import android.content.Context

internal class AboutAction(
    private val onAboutClick: () -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        onAboutClick()
        triggerVibration(context, 100)
    }
}
