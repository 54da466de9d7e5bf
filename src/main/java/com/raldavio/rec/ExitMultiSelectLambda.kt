package com.raldavio.rec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal class ExitMultiSelectLambda(
    private val selectedFiles: SnapshotStateList<File>,
    private val isMultiSelectMode: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Leaving multi-select sets isMultiSelectMode to false and drops the selection, so no files
     * stay selected.
     */
    override fun invoke() {
        isMultiSelectMode.value = false
        selectedFiles.clear()
    }
}
