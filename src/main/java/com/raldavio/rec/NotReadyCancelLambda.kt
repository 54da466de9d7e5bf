package com.raldavio.rec

import androidx.compose.runtime.MutableState

internal class NotReadyCancelLambda(
    private val showNotReadyConfirmDialog: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Declining sets the dialog state to false and starts no service.
     */
    override fun invoke() {
        showNotReadyConfirmDialog.value = false
    }
}
