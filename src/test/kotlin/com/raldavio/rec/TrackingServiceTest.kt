/*
 * Drives TrackingService under Robolectric and checks what it exposes: which fixes the interval
 * throttle keeps, whether starting vibrates, how a start without location permission ends, and
 * whether a saved GPX track reads back unchanged. Time moves only on the main looper's clock, so
 * pass calls order fixes and preference changes. Results are read from TrackingService's shared
 * startTime, trackPoints and isTracking values. setUp grants permissions before each test and
 * tearDown calls resetApp after it.
 */
package com.raldavio.rec

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TrackingServiceTest {
    private val prefs get() = app.getSharedPreferences("gpx_tracker_prefs", Context.MODE_PRIVATE)
    private val startIntent get() = Intent(app, TrackingService::class.java).setAction(TrackingService.ACTION_START)

    @Before fun setUp() = grantPermissions()

    @After fun tearDown() = resetApp()

    /**
     * Advances the main looper's clock by millis and runs everything due by then, so each gap
     * between fixes is set exactly.
     */
    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test fun throttleMeasuresFromTheLastKeptFixAndRereadsTheInterval() {
        val service = Robolectric.buildService(TrackingService::class.java, startIntent).create().startCommand(0, 1)
        feedFix(1.0, 1.0)
        pass(4700)
        feedFix(2.0, 1.0) // under 5 s minus the 200 ms tolerance: dropped
        pass(4500)
        feedFix(3.0, 1.0) // 9.2 s after the kept fix: kept
        // Captured before the repeated start, so the next assertion shows that the start time was
        // not reset.
        val startTime = TrackingService.startTime.value
        pass(1000)
        service.withIntent(startIntent).startCommand(0, 2) // a repeated start changes nothing
        assertEquals(startTime, TrackingService.startTime.value)
        prefs.edit().putInt("tracking_interval_seconds", 1).apply()
        // 1000 + 1600 ms gives the 2.6 s gap, which the old 5 s interval would drop, so keeping
        // the fix shows that the interval is read again.
        pass(1600)
        feedFix(4.0, 1.0) // 2.6 s later: kept once the interval is 1 s
        assertEquals(listOf(1.0, 3.0, 4.0), TrackingService.trackPoints.value.map { it.lat })
    }

    @Test fun vibratesOnStartOnlyWhenVibrationIsOn() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        prefs.edit().putBoolean("vibration_enabled", false).apply()
        val service = Robolectric.buildService(TrackingService::class.java, startIntent).create().startCommand(0, 1)
        assertFalse(vibrator.isVibrating)
        service.destroy()
        prefs.edit().putBoolean("vibration_enabled", true).apply()
        Robolectric.buildService(TrackingService::class.java, startIntent).create().startCommand(0, 1)
        assertTrue(vibrator.isVibrating)
        assertEquals(500L, vibrator.milliseconds)
    }

    @Test fun startWithoutLocationPermissionLeavesForegroundAndStops() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // get() returns the service so its shadow can report both the foreground exit and the
        // self-stop.
        val service = Robolectric.buildService(TrackingService::class.java, startIntent).create().startCommand(0, 1).get()
        assertFalse(TrackingService.isTracking.value)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun savedTrackReadsBackIntoTheSamePoints() {
        // Seven-decimal latitudes and a millisecond timestamp make the equality check catch any
        // loss of precision in the round trip.
        val points = listOf(TrackPoint(31.2345678, 121.5, 12.5, 1_700_000_000_123L), TrackPoint(31.2355678, 121.501, 13.0, 1_700_000_061_000L))
        val file = saveTrackToGpx(app, points, points[0].time)
        assertEquals(points, readGpxPoints(file))
        // The points are 60 877 ms apart, so the expected 60 s shows that the duration drops the
        // partial second.
        assertEquals(GpxFileMetadata(2, trackDistanceMeters(points), 60L), file.computeGpxMetadataFast())
    }
}
