/*
 * Applies a rename. It closes the dialog, renames the file through renameGpxFile with the typed
 * text, reports success or failure by toast, then reloads the history list.
 */
package com.raldavio.rec

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

class RenameConfirmLambda(private val context: Context, private val fileToRename: File, private val showRenameDialog: MutableState<File?>, private val renameInputText: MutableState<String>, private val historyFiles: MutableState<List<File>>) : () -> Unit {
    override operator fun invoke() {
        showRenameDialog.value = null
        val renamedFile = renameGpxFile(context, fileToRename, renameInputText.value)
        // renameGpxFile signals failure by returning null.
        if (renamedFile != null) {
            Toast.makeText(context, "重命名成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "重命名失败，名称可能冲突或无效", Toast.LENGTH_SHORT).show()
        }
        // The list is reloaded in both outcomes, so the UI shows whatever loadHistoryFiles now
        // returns.
        historyFiles.value = loadHistoryFiles(context)
    }
}
