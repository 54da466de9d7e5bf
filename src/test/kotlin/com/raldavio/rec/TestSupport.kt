package com.raldavio.rec

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

val app: Application get() = ApplicationProvider.getApplicationContext()

fun grantPermissions() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

private var launched: ActivityController<MainActivity>? = null

fun launchMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched = it }

/** Ends the test's activity and recording state, so the next test starts from a fresh app. */
fun resetApp() {
    launched?.pause()?.stop()?.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    launched = null
    TrackingService.isTracking.value = false
    TrackingService.clearTrack()
}

/** Feeds one GPS fix through Android's LocationManager, as the device would. */
fun feedFix(lat: Double, lng: Double, speed: Float = 0f) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        altitude = 12.5
        this.speed = speed
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the service the way Android would for the next intent the app sent to it. */
fun runNextServiceIntent(service: ServiceController<TrackingService>?): ServiceController<TrackingService> {
    val intent: Intent = shadowOf(app).nextStartedService
    return service?.withIntent(intent)?.startCommand(0, 2)
        ?: Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
}

fun savedTrack(name: String, vararg points: TrackPoint) =
    java.io.File(gpxStorageDir(app), "$name.gpx").also { writeGpxFile(it, points.toList()) }
