/*
 * Replaces historyFiles with a fresh result from loadHistoryFiles.
 */
package com.raldavio.rec

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal class RefreshHistoryLambda(
    private val context: Context,
    private val historyFiles: MutableState<List<File>>,
) : Function0<Unit> {
    override fun invoke() {
        historyFiles.value = loadHistoryFiles(context)
    }
}
