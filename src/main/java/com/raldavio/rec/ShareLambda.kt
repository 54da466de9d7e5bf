/*
 * Closes the bottom sheet, then hands the file to shareGpxFile for sharing.
 */
package com.raldavio.rec

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

class ShareLambda(private val context: Context, private val file: File, private val showBottomSheetFile: MutableState<File?>) : () -> Unit {
    override operator fun invoke() {
        showBottomSheetFile.value = null
        shareGpxFile(context, file)
    }
}
