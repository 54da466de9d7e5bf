/*
 * Closes the dialog held in showNotReadyConfirmDialog, then asks Android to start TrackingService
 * with the ACTION_START intent.
 */
package com.raldavio.rec

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

internal class StartTrackingLambda(
    private val context: Context,
    private val showNotReadyConfirmDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The dialog is hidden first, so it is gone even if starting the service throws.
        showNotReadyConfirmDialog.value = false
        context.startService(Intent(context, TrackingService::class.java).apply {
            action = TrackingService.ACTION_START
        })
    }
}
