/*
 * Closes the bottom sheet and copies the file to the public Downloads folder through
 * exportToPublicDownloads. It shows a toast with the copy result, then opens a fixed web page in
 * the system browser.
 */
package com.raldavio.rec

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

class OpenBrowserLambda(private val file: File, private val context: Context, private val showBottomSheetFile: MutableState<File?>) : () -> Unit {
    override operator fun invoke() {
        showBottomSheetFile.value = null
        
        // 尝试将文件复制到公共下载目录（系统的“下载”文件夹）
        val isCopied = exportToPublicDownloads(file)
        // A failed copy does not stop the flow; the browser still opens so the user can pick the
        // file to upload by hand.
        if (isCopied) {
            Toast.makeText(context, "轨迹文件已复制至系统‘下载(Download)’目录！", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "复制文件失败，您仍可在浏览器中选择上传！", Toast.LENGTH_SHORT).show()
        }

        // 之后拉起系统浏览器，打开网页
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://gpx-viewer.example/GPX/"))
            // startActivity throws if no app can handle the view intent, and that exception is
            // caught below and shown as a toast.
            context.startActivity(browserIntent)
        } catch (e: Exception) {
            Toast.makeText(context, "无法打开浏览器: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
