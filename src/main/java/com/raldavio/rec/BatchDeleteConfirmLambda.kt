/*
 * Confirms a batch delete: it closes the dialog, deletes every selected file, and shows a toast
 * with the number of deletions that succeeded. It then leaves multi-select mode and reloads the
 * history list.
 */
package com.raldavio.rec

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal class BatchDeleteConfirmLambda(
    private val selectedFiles: SnapshotStateList<File>,
    private val context: Context,
    private val showBatchDeleteDialog: MutableState<Boolean>,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val historyFiles: MutableState<List<File>>,
) : Function0<Unit> {
    override fun invoke() {
        showBatchDeleteDialog.value = false
        // count calls delete on each file, so a failed deletion is simply not counted; an empty
        // selection reports 0.
        val successCount = selectedFiles.count { it.delete() }
        Toast.makeText(context, "成功删除 $successCount 个文件", Toast.LENGTH_SHORT).show()
        isMultiSelectMode.value = false
        // Clearing here means no deleted File objects stay selected after the list is reloaded.
        selectedFiles.clear()
        historyFiles.value = loadHistoryFiles(context)
    }
}
