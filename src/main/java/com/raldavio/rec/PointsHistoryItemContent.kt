/*
 * Renders one row of a lazy list of track points. The row has a bold header with a countdown
 * number and formatted time, latitude and longitude to six decimals, and elevation to one decimal
 * on the right. The caller supplies the row index. items is read at that index, while points
 * supplies only the count used for the row number and for deciding whether a divider follows.
 */
package com.raldavio.rec

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PointsHistoryItemContent(
    private val items: List<TrackPoint>,
    private val points: List<TrackPoint>,
    private val timeFormat: SimpleDateFormat
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val item = items[index]
        // Displayed number counts down from the total point count
        val actualIndex = points.size - index
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "#${actualIndex} - 时间: ${timeFormat.format(Date(item.time))}",
                    color = Color(0xFF1E1F22),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(2.dp))
                // Locale.US keeps a dot as the decimal separator on any device locale, so 31.2304
                // prints as 31.230400.
                Text(
                    text = String.format(Locale.US, "纬度: %.6f, 经度: %.6f", item.lat, item.lng),
                    color = Color(0xFF5E6573),
                    fontSize = 11.sp
                )
            }
            // Elevation 12.34 prints as 12.3m.
            Text(
                text = String.format(Locale.US, "%.1fm", item.ele),
                color = Color(0xFF1E1F22),
                fontSize = 13.sp
            )
        }
        // With 50 points, the row at index 49 gets no divider. The check counts points, not items,
        // so it skips the last displayed row only when both lists have the same length.
        if (index < points.size - 1) {
            Divider(thickness = 1.dp, color = Color(0xFFF1F3F5))
        }
    }
}
