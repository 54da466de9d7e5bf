/*
 * Cleanup for a GNSS effect: it unregisters the satellite status callback and stops location
 * updates for the listener.
 */
package com.raldavio.rec

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

internal class GnssDisposeResult(
    private val locationManager: LocationManager,
    private val callback: SatelliteStatusCallback,
    private val locationListener: GpsReadyListener,
) : DisposableEffectResult {
    override fun dispose() {
        locationManager.unregisterGnssStatusCallback(callback)
        // Errors from removeUpdates are caught and printed, so dispose still completes.
        try { locationManager.removeUpdates(locationListener) } catch (e: Exception) { e.printStackTrace() }
    }
}
