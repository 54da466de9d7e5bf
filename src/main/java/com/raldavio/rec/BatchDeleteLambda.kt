package com.raldavio.rec

import androidx.compose.runtime.MutableState

internal class BatchDeleteLambda(
    private val showBatchDeleteDialog: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Sets showBatchDeleteDialog to true; deletion waits for the confirm callback.
     */
    override fun invoke() {
        showBatchDeleteDialog.value = true
    }
}
