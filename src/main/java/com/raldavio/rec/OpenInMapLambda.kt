/*
 * Closes the bottom sheet and starts MapActivity for the chosen file.
 */
package com.raldavio.rec

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import java.io.File

class OpenInMapLambda(private val context: Context, private val showBottomSheetFile: MutableState<File?>, private val file: File) : () -> Unit {
    override operator fun invoke() {
        showBottomSheetFile.value = null
        val intent = Intent(context, MapActivity::class.java)
        // The file is passed as its absolute path string under the extra key gpx_file_path.
        intent.putExtra("gpx_file_path", file.absolutePath)
        context.startActivity(intent)
    }
}
