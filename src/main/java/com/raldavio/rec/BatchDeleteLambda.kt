package com.raldavio.rec

import androidx.compose.runtime.MutableState

// 按钮回调：处理用户点击后的状态更新、导航或持久化操作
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
