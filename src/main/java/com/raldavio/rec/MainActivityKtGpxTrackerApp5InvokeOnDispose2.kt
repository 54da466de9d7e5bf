package com.raldavio.rec

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

// 生命周期副作用：管理订阅、监听器或异步资源
internal class MainActivityKtGpxTrackerApp5InvokeOnDispose2(
    private val locationManager: LocationManager,
    private val callback: MainActivityKtGpxTrackerApp5Callback1,
    private val locationListener: MainActivityKtGpxTrackerApp5LocationListener1,
) : DisposableEffectResult {
    override fun dispose() {
        locationManager.unregisterGnssStatusCallback(callback)
        // The GNSS callback is unregistered first. removeUpdates is wrapped so that any exception
        // is only printed and never escapes dispose.
        try { locationManager.removeUpdates(locationListener) } catch (e: Exception) { e.printStackTrace() }
    }
}
