/*
 * Publishes satellite counts on each GNSS status update: the total in the status, and how many
 * were used in the fix.
 */
package com.raldavio.rec

import android.location.GnssStatus
import androidx.compose.runtime.MutableState

// 卫星状态回调：统计卫星总数与参与定位的卫星数
internal class SatelliteStatusCallback(
    private val totalSatellites: MutableState<Int>,
    private val usedSatellites: MutableState<Int>,
) : GnssStatus.Callback() {
    override fun onSatelliteStatusChanged(status: GnssStatus) {
        val total = status.satelliteCount
        // Checks each index from 0 until total; for example, 12 satellites with 7 usedInFix gives
        // 7.
        val used = (0 until total).count { status.usedInFix(it) }
        totalSatellites.value = total
        usedSatellites.value = used
    }
}
