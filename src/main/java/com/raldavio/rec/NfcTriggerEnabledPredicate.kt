package com.raldavio.rec

import androidx.compose.runtime.MutableState

// 生命周期副作用：管理订阅、监听器或异步资源
internal class NfcTriggerEnabledPredicate(
    private val nfcTriggerEnabled: MutableState<Boolean>,
) : Function0<Boolean> {
    /**
     * Reads nfcTriggerEnabled on each call, so changes to it take effect immediately.
     */
    override fun invoke(): Boolean = nfcTriggerEnabled.value
}
