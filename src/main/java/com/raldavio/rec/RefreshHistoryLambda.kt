package com.raldavio.rec

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

// 按钮回调：处理用户点击后的状态更新、导航或持久化操作
internal class RefreshHistoryLambda(
    private val context: Context,
    private val historyFiles: MutableState<List<File>>,
) : Function0<Unit> {
    /**
     * Replaces historyFiles with a fresh loadHistoryFiles result rather than editing the list.
     */
    override fun invoke() {
        historyFiles.value = loadHistoryFiles(context)
    }
}
