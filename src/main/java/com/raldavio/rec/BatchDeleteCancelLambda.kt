package com.raldavio.rec

import androidx.compose.runtime.MutableState

// 按钮回调：处理用户点击后的状态更新、导航或持久化操作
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
