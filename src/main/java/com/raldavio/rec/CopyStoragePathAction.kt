/*
 * Copies the storage path given at construction to the system clipboard, shows a short toast, then
 * calls triggerVibration with 100.
 */
package com.raldavio.rec

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal class CopyStoragePathAction(
    private val context: Context,
    private val storagePath: String
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is only the clip's label; storagePath is the text that gets pasted.
        val clip = ClipData.newPlainText("GPX Storage Path", storagePath)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "路径已复制到剪贴板", Toast.LENGTH_SHORT).show()
        triggerVibration(context, 100)
    }
}
