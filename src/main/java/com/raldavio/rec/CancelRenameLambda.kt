/*
 * Closes the rename dialog by clearing the file held in its shared state.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState
import java.io.File

class CancelRenameLambda(private val showRenameDialog: MutableState<File?>) : () -> Unit {
    override operator fun invoke() {
        showRenameDialog.value = null
    }
}
