/*
 * Swaps the file's bottom sheet for the rename dialog and stores that file as the dialog's target.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState
import java.io.File

class RenameLambda(private val file: File, private val showBottomSheetFile: MutableState<File?>, private val showRenameDialog: MutableState<File?>) : () -> Unit {
    override operator fun invoke() {
        showBottomSheetFile.value = null
        showRenameDialog.value = file
    }
}
