package com.raldavio.rec

import androidx.compose.runtime.MutableState
import java.io.File

// 按钮回调：处理用户点击后的状态更新、导航或持久化操作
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
