/*
 * Saves recorded tracks as GPX files in an app-specific external folder and supplies the helpers
 * the screens use on them. writeGpxFile and readGpxPoints form a pair that shares the trkpt, ele
 * and time layout, and distance, metadata and the history listing are built on them. The remaining
 * functions format values, rename, share or export files, check permissions and vibrate.
 */
package com.raldavio.rec

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Xml
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * 一个 GPS 定位点：经纬度、海拔（米）与定位时间（毫秒）
 */
data class TrackPoint(val lat: Double, val lng: Double, val ele: Double, val time: Long)

data class GpxFileMetadata(val pointsCount: Int, val distanceMeters: Float, val durationSeconds: Long)

/**
 * Keyed by path, modification time and length; filled from a background dispatcher.
 */
val gpxMetadataCache = ConcurrentHashMap<String, GpxFileMetadata>()

fun gpxStorageDir(context: Context): File = File(context.getExternalFilesDir(null), "GPX").apply { mkdirs() }

/**
 * 轨迹总长度：相邻两点间距离之和（米）
 */
fun trackDistanceMeters(points: List<TrackPoint>): Float {
    // One buffer serves every pair, because distanceBetween writes its result into result[0]
    // instead of returning it.
    val result = FloatArray(1)
    // Fewer than two points give no pairs and a sum of 0, while three points give two segment
    // lengths added together.
    return points.zipWithNext { a, b ->
        Location.distanceBetween(a.lat, a.lng, b.lat, b.lng, result)
        result[0]
    }.sum()
}

/**
 * 将轨迹点写成 GPX 1.1 文件，时间为 UTC ISO-8601
 */
fun writeGpxFile(file: File, points: List<TrackPoint>) {
    file.bufferedWriter().use { out ->
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        out.write("<gpx version=\"1.1\" creator=\"GPX Recorder\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><trkseg>\n")
        for (p in points) {
            // Locale.US keeps a dot as the decimal separator. Coordinates carry seven decimals and
            // elevation one, and Instant prints ISO-8601 in UTC, which Instant.parse in
            // readGpxPoints reads back.
            out.write(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele><time>%s</time></trkpt>\n",
                p.lat, p.lng, p.ele, Instant.ofEpochMilli(p.time)))
        }
        out.write("</trkseg></trk>\n</gpx>\n")
    }
}

/**
 * 读取 GPX 文件中的全部 trkpt；文件无法解析时抛出异常
 */
fun readGpxPoints(file: File): List<TrackPoint> {
    val points = ArrayList<TrackPoint>()
    file.inputStream().use { input ->
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        var lat = 0.0
        var lng = 0.0
        var ele = 0.0
        var time = 0L
        var text = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                // lat and lon must be present as attributes. ele and time are reset here, so a
                // point that lacks those child tags gets 0.
                XmlPullParser.START_TAG -> if (parser.name == "trkpt") {
                    lat = parser.getAttributeValue(null, "lat").toDouble()
                    lng = parser.getAttributeValue(null, "lon").toDouble()
                    ele = 0.0
                    time = 0L
                }
                // text holds the latest trimmed text node until an ele or time end tag consumes
                // it.
                XmlPullParser.TEXT -> text = parser.text.trim()
                // A point is stored only when its trkpt closes, after its ele and time children
                // have been applied.
                XmlPullParser.END_TAG -> when (parser.name) {
                    "ele" -> ele = text.toDouble()
                    "time" -> time = Instant.parse(text).toEpochMilli()
                    "trkpt" -> points.add(TrackPoint(lat, lng, ele, time))
                }
            }
        }
    }
    return points
}

fun File.computeGpxMetadataFast(): GpxFileMetadata {
    val points = readGpxPoints(this)
    // Integer division truncates, so points at 0 ms and 65 500 ms give 65 s, and a file with no
    // points gives all zeros.
    val duration = if (points.isEmpty()) 0L else (points.last().time - points.first().time) / 1000
    return GpxFileMetadata(points.size, trackDistanceMeters(points), duration)
}

/**
 * 以开始时间命名保存轨迹，例如 track_20240501_083000.gpx
 */
fun saveTrackToGpx(context: Context, points: List<TrackPoint>, startTime: Long): File {
    val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(startTime))
    return File(gpxStorageDir(context), "track_$name.gpx").also { writeGpxFile(it, points) }
}

/**
 * Keeps only regular .gpx files, newest modification first, and a null from listFiles becomes an
 * empty list.
 */
fun loadHistoryFiles(context: Context): List<File> =
    gpxStorageDir(context).listFiles { f -> f.isFile && f.name.endsWith(".gpx") }
        ?.sortedByDescending { it.lastModified() } ?: emptyList()

/**
 * In the newest-first list, index 0 of 5 reads #5 and the last file reads #1.
 */
fun getHistoryItemTitle(file: File, index: Int, total: Int): String = "#${total - index} ${file.nameWithoutExtension}"

/**
 * Hours never wrap: 3725 s gives 01:02:05 and 90000 s gives 25:00:00.
 */
fun formatElapsedTime(seconds: Long): String =
    String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)

/**
 * Steps are 1024-based: 1023 gives 1023 B, 1536 gives 1.5 KB and 1572864 gives 1.5 MB.
 */
fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024f)
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f))
}

/**
 * 新名称为空或与已有文件重名时返回 null
 */
fun renameGpxFile(context: Context, file: File, newName: String): File? {
    // " walk.gpx " and "walk" both target walk.gpx in the storage folder, whatever folder the file
    // is in now.
    val name = newName.trim().removeSuffix(".gpx")
    if (name.isEmpty()) return null
    val target = File(gpxStorageDir(context), "$name.gpx")
    // An existing target, including the file's current name, returns null, and so does a failed
    // renameTo.
    if (target.exists() || !file.renameTo(target)) return null
    return target
}

fun shareGpxFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/gpx+xml"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "分享 GPX 文件"))
}

/**
 * Any exception becomes false, and a file of the same name already in Downloads is overwritten.
 */
fun exportToPublicDownloads(file: File): Boolean = try {
    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    downloads.mkdirs()
    file.copyTo(File(downloads, file.name), overwrite = true)
    true
} catch (e: Exception) {
    false
}

fun hasRequiredPermissions(context: Context, permissions: List<String>): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * 与 TrackingService 相同的规则：vibration_enabled 默认开启，关闭时不震动
 */
fun triggerVibration(context: Context, durationMs: Long) {
    val prefs = context.getSharedPreferences("gpx_tracker_prefs", Context.MODE_PRIVATE)
    if (!prefs.getBoolean("vibration_enabled", true)) return
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    if (vibrator != null && vibrator.hasVibrator()) {
        vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
