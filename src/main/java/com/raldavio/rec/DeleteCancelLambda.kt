package com.raldavio.rec

import androidx.compose.runtime.MutableState
import java.io.File

internal class DeleteCancelLambda(
    private val showDeleteConfirmDialog: MutableState<File?>,
) : Function0<Unit> {
    /**
     * Cancel path: sets showDeleteConfirmDialog to null and keeps the file.
     */
    override fun invoke() {
        showDeleteConfirmDialog.value = null
    }
}
