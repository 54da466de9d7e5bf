/*
 * Replaces the file's bottom sheet with a delete confirmation for that same file.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState
import java.io.File

class DeleteLambda(private val file: File, private val showBottomSheetFile: MutableState<File?>, private val showDeleteConfirmDialog: MutableState<File?>) : () -> Unit {
    override operator fun invoke() {
        // Clearing this state closes the sheet before the confirmation dialog is opened for the
        // file.
        showBottomSheetFile.value = null
        showDeleteConfirmDialog.value = file
    }
}
