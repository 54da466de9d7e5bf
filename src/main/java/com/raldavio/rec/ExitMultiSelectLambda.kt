package com.raldavio.rec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

// 按钮回调：处理用户点击后的状态更新、导航或持久化操作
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
