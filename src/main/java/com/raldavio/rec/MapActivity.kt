/*
 * Shows one saved GPS track, taken from the file path in the launching intent, as a plain polyline
 * with a header giving its point count and distance. onCreate parses the file once, before
 * setContent. Any failure leaves an empty list, and the screen then shows only a centred "cannot
 * read" message. Otherwise TrackCanvas projects each point's latitude and longitude into canvas
 * pixels. It keeps the track's aspect ratio and centres it, then draws the line with a green start
 * dot and a red end dot.
 */
package com.raldavio.rec

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * 地图页：按 gpx_file_path 读取轨迹，缩放到屏幕内绘制成折线（不加载地图瓦片）
 */
class MapActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The path comes from the gpx_file_path extra, which the history screen's map action fills
        // with the file's absolute path.
        val file = File(intent.getStringExtra("gpx_file_path") ?: "")
        // Any exception from reading or parsing becomes an empty list, so a nonexistent path
        // reaches the message branch below instead of crashing the activity.
        val points = try { readGpxPoints(file) } catch (e: Exception) { emptyList() }
        setContent {
            MaterialTheme {
                Column(Modifier.fillMaxSize().background(Color.White)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = ::finish) {
                            // Color.Unspecified as tint draws the icon in the drawable's own
                            // colours.
                            Icon(painterResource(R.drawable.ic_back), contentDescription = "返回", tint = Color.Unspecified)
                        }
                        Text(file.name, fontWeight = FontWeight.Bold)
                    }
                    // This check also guards TrackCanvas, which reads offsets[0] and
                    // first()/last() and needs at least one point.
                    if (points.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("无法读取该轨迹文件") }
                    } else {
                        val distanceKm = trackDistanceMeters(points) / 1000f
                        // Locale.US keeps the decimal separator a dot whatever the device locale,
                        // e.g. 2 points over 1403 m read "2 个点 · 1.40 km".
                        Text(String.format(Locale.US, "%d 个点 · %.2f km", points.size, distanceKm), Modifier.padding(horizontal = 16.dp))
                        // The padding sits outside the canvas, so the 6dp end dots drawn at the
                        // track's extreme points overhang into it.
                        TrackCanvas(points, Modifier.fillMaxSize().padding(24.dp))
                    }
                }
            }
        }
    }
}

/**
 * Expects a non-empty list; the caller checks this.
 */
@Composable
private fun TrackCanvas(points: List<TrackPoint>, modifier: Modifier) {
    Canvas(modifier) {
        val minLat = points.minOf { it.lat }
        val maxLat = points.maxOf { it.lat }
        val minLng = points.minOf { it.lng }
        // Longitude degrees shrink with latitude, so they are scaled by cos(latitude).
        val lngScale = cos(Math.toRadians((minLat + maxLat) / 2))
        val width = (points.maxOf { it.lng } - minLng) * lngScale
        val height = maxLat - minLat
        // Picks the smaller of the horizontal and vertical fits so the whole track fits. The 1e-9
        // floor stops a division by zero when all points share a latitude or a longitude. A single
        // point has width and height 0, so width * scale stays 0 and the point lands in the
        // centre.
        val scale = min(size.width / max(width, 1e-9), size.height / max(height, 1e-9))
        // Splits the leftover space evenly so the track is centred on the axis that did not limit
        // the scale.
        val left = (size.width - width * scale) / 2
        val top = (size.height - height * scale) / 2
        val offsets = points.map {
            // Screen y grows downward, so y uses maxLat minus the latitude to put north at the
            // top.
            Offset((left + (it.lng - minLng) * lngScale * scale).toFloat(), (top + (maxLat - it.lat) * scale).toFloat())
        }
        val path = Path().apply {
            moveTo(offsets[0].x, offsets[0].y)
            offsets.drop(1).forEach { lineTo(it.x, it.y) }
        }
        // RecordTest counts pixels of exactly this blue to confirm the line was drawn.
        drawPath(path, Color(0xFF1E88E5), style = Stroke(4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawCircle(Color(0xFF43A047), 6.dp.toPx(), offsets.first())
        // With a single point the red end dot is drawn over the green start dot.
        drawCircle(Color(0xFFE53935), 6.dp.toPx(), offsets.last())
    }
}
