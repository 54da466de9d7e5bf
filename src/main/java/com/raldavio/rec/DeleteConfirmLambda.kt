/*
 * Deletes one confirmed history file. On success it shows a toast and reloads the history list; on
 * failure it shows a failure toast and leaves historyFiles unchanged.
 */
package com.raldavio.rec

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

internal class DeleteConfirmLambda(
    private val fileToDelete: File,
    private val context: Context,
    private val showDeleteConfirmDialog: MutableState<File?>,
    private val historyFiles: MutableState<List<File>>,
) : Function0<Unit> {
    override fun invoke() {
        // The dialog is cleared before deleting, so it closes whatever the outcome.
        showDeleteConfirmDialog.value = null
        if (fileToDelete.delete()) {
            Toast.makeText(context, "历史记录已删除", Toast.LENGTH_SHORT).show()
            historyFiles.value = loadHistoryFiles(context)
        } else {
            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
        }
    }
}
