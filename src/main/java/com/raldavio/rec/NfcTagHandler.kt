/*
 * Reacts to a scanned NFC tag ID only while the NFC trigger is enabled. If no tag is bound yet,
 * the scanned tag becomes the bound tag and is saved in preferences. A later scan of that bound
 * tag starts TrackingService with ACTION_START, but only when nothing is being tracked and the
 * permissions are granted. Any other tag only produces a toast. Every path that acts also shows a
 * toast.
 */
package com.raldavio.rec

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class NfcTagHandler(
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val permissionsToRequest: List<String>,
    private val nfcTriggerEnabled: MutableState<Boolean>,
    private val boundNfcTagId: MutableState<String>,
    private val isTracking: State<Boolean>,
) : Function1<String, Unit> {
    override fun invoke(tagId: String) {
        // With the trigger disabled, the scan is ignored silently, with no toast.
        if (nfcTriggerEnabled.value) {
            // An empty bound ID means no tag has been bound, so whichever tag comes first is
            // bound.
            if (boundNfcTagId.value.isEmpty()) {
                boundNfcTagId.value = tagId
                sharedPrefs.edit().putString("nfc_bound_tag_id", tagId).apply()
                Toast.makeText(context, "成功绑定 NFC 标签: $tagId", Toast.LENGTH_LONG).show()
            } else if (tagId == boundNfcTagId.value) {
                // Scanning while tracking is already running does not start the service a second
                // time.
                if (!isTracking.value) {
                    if (hasRequiredPermissions(context, permissionsToRequest)) {
                        context.startService(Intent(context, TrackingService::class.java).apply {
                            action = TrackingService.ACTION_START
                        })
                        Toast.makeText(context, "刷卡成功，已自动启动 GPX 记录！", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, "未授予位置权限，无法自动启动记录", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "检测到绑定的 NFC 标签，当前正在记录中...", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, "检测到未绑定的 NFC 标签: $tagId", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
