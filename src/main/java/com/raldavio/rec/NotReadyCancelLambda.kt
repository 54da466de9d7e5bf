package com.raldavio.rec

import androidx.compose.runtime.MutableState

// 按钮回调：处理用户点击后的状态更新、导航或持久化操作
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
