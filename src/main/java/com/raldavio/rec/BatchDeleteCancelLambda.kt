package com.raldavio.rec

import androidx.compose.runtime.MutableState

internal class BatchDeleteCancelLambda(
    private val showBatchDeleteDialog: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Cancel path: sets showBatchDeleteDialog to false and deletes nothing.
     */
    override fun invoke() {
        showBatchDeleteDialog.value = false
    }
}
