/*
 * Covers the main recording path under Robolectric. It checks the location permission request on
 * launch and that the compiled R ids equal the ids in the resource table. It checks the confirm
 * step when no position is known, and a full session from start to a saved GPX file. It also
 * renders MapActivity for a good file and a nonexistent one. The TestSupport helpers push
 * locations through the shadow LocationManager and hand queued service intents to a
 * TrackingService controller, standing in for the system.
 */
package com.raldavio.rec

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.view.drawToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RecordTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetApp()

    @Test fun opensAndAsksForLocationPermission() {
        // Permissions are not granted here, so the activity is expected to request them at launch.
        val activity = launchMain().get()
        rule.onNodeWithText("开始记录").assertExists()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test fun checkedInIdsMatchTheResourceTable() {
        // Checks every static field of every nested R class against the id the resource table
        // reports for that name and type.
        for (type in R::class.java.classes) for (field in type.fields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) }) {
            assertEquals(field.name, field.getInt(null), app.resources.getIdentifier(field.name, type.simpleName, app.packageName))
        }
    }

    @Test fun startWithoutFixAsksFirst() {
        grantPermissions()
        launchMain()
        rule.onNodeWithText("开始记录").performClick()
        // Cancelling must close the "no position yet" dialog and leave the service queue empty.
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("GPS 尚未定位").assertDoesNotExist()
        assertNull(shadowOf(app).nextStartedService)
        rule.onNodeWithText("开始记录").performClick()
        // Confirming the same dialog sends ACTION_START, as StartTrackingLambda does.
        rule.onNodeWithText("开始").performClick()
        assertEquals(TrackingService.ACTION_START, shadowOf(app).nextStartedService.action)
    }

    @Test fun recordThreeFixesStopAndSave() {
        grantPermissions()
        launchMain()
        // A location before starting marks GPS as located, so the start tap below sends the
        // service intent directly.
        feedFix(31.0, 121.0)
        rule.onNodeWithText("GPS 已定位").assertExists()
        rule.onNodeWithText("开始记录").performClick()
        // With a null controller the helper builds and creates a new service, then runs the start
        // intent on it.
        val service = runNextServiceIntent(null)
        val nm = app.getSystemService(NotificationManager::class.java)
        for (i in 0 until 3) {
            // Three locations 0.001 degrees of latitude apart at 5 m/s, with the main looper
            // advanced 5 s after each.
            feedFix(31.0 + i * 0.001, 121.0, speed = 5f)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        val text = shadowOf(nm).getNotification(TrackingService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT)
        assertEquals("已记录 3 个位置点", text)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateGnssStatus(
            GnssStatus.Builder().apply { for (i in 1..3) addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, i < 3, false, 0f, false, 0f) }.build())
        rule.onNodeWithText("2/3").assertExists()
        // 5 m/s × 3.6 = 18.0 km/h.
        rule.onNodeWithText("18.0 km/h").assertExists()
        rule.onNodeWithText("#3 - ", substring = true).assertExists()
        // Three 5 s advances give the elapsed 00:00:15.
        rule.onNodeWithText("00:00:15").assertExists()

        // The stop control is a swipe to the right; the 2000 px drag goes well past its end.
        rule.onNodeWithText("停止").performTouchInput { swipe(center, Offset(center.x + 2000f, center.y)) }
        // peek leaves the stop intent queued so runNextServiceIntent can take it next.
        assertEquals(TrackingService.ACTION_STOP, shadowOf(app).peekNextStartedService().action)
        // Passing the existing controller delivers the stop to the same service instance that is
        // recording.
        runNextServiceIntent(service)
        rule.waitForIdle()
        val files = gpxStorageDir(app).listFiles()!!
        assertEquals(1, files.size)
        assertEquals(listOf(31.0, 31.001, 31.002), readGpxPoints(files[0]).map { it.lat })
        // After saving, the in-memory track is cleared.
        assertTrue(TrackingService.trackPoints.value.isEmpty())
    }

    /**
     * Native graphics mode is needed for the Canvas to produce real pixels to count.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mapDrawsTheTrackAndReportsAnUnreadableFile() {
        val file = savedTrack("walk", TrackPoint(31.0, 121.0, 0.0, 0L), TrackPoint(31.01, 121.01, 0.0, 60_000L))
        val intent = Intent(app, MapActivity::class.java).putExtra("gpx_file_path", file.absolutePath)
        val map = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        rule.waitForIdle()
        val bitmap = map.window.decorView.drawToBitmap()
        File("target/screenshots").mkdirs()
        File("target/screenshots/map.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        var line = 0
        // Counts pixels exactly matching the track colour; more than 200 means a real line was
        // drawn, not just the end dots.
        for (x in 0 until bitmap.width) for (y in 0 until bitmap.height) if (bitmap.getPixel(x, y) == 0xFF1E88E5.toInt()) line++
        assertTrue("line pixels: $line", line > 200)

        // This path does not exist, so the activity should show its unreadable-file message.
        val missing = Intent(app, MapActivity::class.java).putExtra("gpx_file_path", "/nonexistent.gpx")
        Robolectric.buildActivity(MapActivity::class.java, missing).setup()
        rule.onNodeWithText("无法读取该轨迹文件").assertExists()
    }
}
