/*
 * Runs a foreground service that records GPS fixes into a track. An intent's ACTION_START or
 * ACTION_STOP goes through onStartCommand to startTracking or stopTracking. While recording, fused
 * location updates arrive on the main looper, and each fix goes through addLocationPoint. That
 * method throttles fixes by the configured interval, appends accepted points and refreshes the
 * ongoing notification. Progress is kept in companion-object StateFlows that are shared across the
 * process and outlive each service instance until clearTrack resets them. onCreate creates the
 * notification channel before startTracking can post the foreground notification that uses it.
 */
package com.raldavio.rec

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.annotation.RequiresPermission
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow

class TrackingService : Service() {


    companion object {
        // --- Compose 观察的全局状态 ---
        val isTracking = MutableStateFlow(false)
        /**
         * The list is replaced on every change and never mutated in place, so each added point
         * emits a new value to collectors.
         */
        val trackPoints = MutableStateFlow<List<TrackPoint>>(emptyList())
        /**
         * Null until startTracking stores the wall-clock start in milliseconds; clearTrack sets it
         * back to null.
         */
        val startTime = MutableStateFlow<Long?>(null)
        /**
         * The highest Location.speed seen among accepted fixes; it is reset to 0 at each start.
         */
        val maxSpeed = MutableStateFlow(0f)

        // 常量
        const val CHANNEL_ID = "gpx_tracker_channel"
        const val NOTIFICATION_ID = 1
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
        private const val TAG = "TrackingService"

        /**
         * isTracking is left unchanged, so if this runs during recording, new points accumulate
         * onto the emptied list.
         */
        fun clearTrack() {
            trackPoints.value = emptyList()
            startTime.value = null
            maxSpeed.value = 0f
        }
    }

    /**
     * Wall-clock time of the last accepted point; 0 means no point has been accepted yet, which
     * lets the first fix skip the interval filter.
     */
    private var lastRecordedTime: Long = 0L
    // --- 核心组件 ---
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // A single callback instance is kept so stopTracking can pass the same object to
        // removeLocationUpdates.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // One result can batch several fixes that share nearly the same wall-clock time,
                // so after the first is accepted the rest usually fall inside the throttle window
                // and are dropped.
                locationResult.locations.forEach { location ->
                    // 更新 StateFlow 中的数据，MainActivity 会自动刷新 UI
                    addLocationPoint(location)
                }
            }
        }
        // 确保通知通道已创建
        createNotificationChannel()
    }

    // --- Service 生命周期方法 ---

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.d(TAG, "Service started with action: $action")

        when (action) {
            ACTION_START -> startTracking()
            ACTION_STOP -> stopTracking()
        }
        // Actions other than start or stop, or a null intent, change nothing; START_NOT_STICKY
        // means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }


    // --- 核心逻辑方法 ---

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    private fun startTracking() {
        // A repeated ACTION_START returns here, so it neither resets startTime nor registers a
        // second update request.
        if (isTracking.value) return
        isTracking.value = true
        startTime.value = System.currentTimeMillis() // 记录开始时间
        maxSpeed.value = 0f
        // Resetting this lets the first fix of a new session be recorded at once; trackPoints is
        // not cleared, so earlier points stay unless clearTrack was called.
        lastRecordedTime = 0L

        // 启动 Foreground Service，并指定前台服务类型
        val notification = createNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29+ 需要指定服务类型
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            // 旧版本直接 startForeground
            startForeground(NOTIFICATION_ID, notification)
        }
        // 开始请求位置更新
        requestLocationUpdates()
        // 触发提示震动
        triggerVibration(500L)
    }

    private fun stopTracking() {
        // onDestroy also calls this method, so after an explicit stop this guard keeps it from
        // removing updates or vibrating a second time.
        if (!isTracking.value) return
        isTracking.value = false

        // Updates are removed before stopSelf so no later callback reaches addLocationPoint.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // 停止前台服务
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf() // 停止 Service
        // 触发提示震动
        triggerVibration(500L)
    }

     /**
     * 以短促的方式触发一次设备震动
     * @param durationMs 震动的毫秒时长，例如 500ms
     */
    private fun triggerVibration(durationMs: Long) {
        // 1. 确保震动功能是开启的
        val sharedPref = this.getSharedPreferences(
            "gpx_tracker_prefs", Context.MODE_PRIVATE)
        // Defaults to true, so vibration stays on unless the preference is explicitly false.
        val vibrationEnabled = sharedPref.getBoolean("vibration_enabled", true)
        if (!vibrationEnabled) return

        // The safe cast yields null when the service is unavailable, and then nothing vibrates.
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        vibrator?.let {
                if (it.hasVibrator()) {
                    val effect = VibrationEffect.createOneShot(
                        durationMs,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                    it.vibrate(effect)
                }
            }
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    private fun requestLocationUpdates() {
        val sharedPref = this.getSharedPreferences(
            "gpx_tracker_prefs", Context.MODE_PRIVATE)
        // Defaults to 5 seconds: 5 gives 5000 ms requested and a 2500 ms minimum, so fixes can
        // come faster than the interval and addLocationPoint drops the extras.
        val trackingInterval = sharedPref.getInt("tracking_interval_seconds", 5)
        val intervalMillis = trackingInterval * 1000L
        val fastestIntervalMillis = intervalMillis / 2 // 最快间隔设置为请求间隔的一半
        // 打印当前实际使用的间隔，方便调试
        Log.d(TAG, "Requesting location updates with interval: ${trackingInterval}s ($intervalMillis ms)")
        // 创建位置请求
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
            .setMinUpdateIntervalMillis(fastestIntervalMillis)
            .build()
        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        } catch (unlikely: SecurityException) {
            Log.e(TAG, "Lost location permission. Could not request updates. $unlikely")
            // Stopping resets the flag and also leaves foreground and ends the service, so no
            // ongoing notification is left behind.
            stopTracking() // 权限丢失，强制停止跟踪
        }
    }

    private fun addLocationPoint(location: Location) {
        // 从 SharedPreferences 获取当前的追踪间隔
        // 使用 this（Service 的 Context）来获取 SharedPreferences
        val sharedPref = this.getSharedPreferences(
            "gpx_tracker_prefs", Context.MODE_PRIVATE
        )
        // The interval is read again on every fix, so changing the setting mid-session alters
        // filtering at once, while the provider keeps the interval it was given at start.
        val trackingIntervalSeconds = sharedPref.getInt("tracking_interval_seconds", 5)
        // With the 200 ms tolerance and 5 seconds, a fix 4850 ms after the last accepted one
        // passes (4850 ≥ 4800), while one at 4700 ms is dropped.
        val intervalMillis = trackingIntervalSeconds * 1000L

        // 使用当前的间隔时间进行去重和记录
        val currentTime = System.currentTimeMillis()

        // 过滤：确保新点的记录时间距离上一次记录至少达到了记录间隔（减去容差）
        if (lastRecordedTime > 0 && currentTime - lastRecordedTime < (intervalMillis - 200L)) {
            // A rejected fix leaves lastRecordedTime alone, so the window is always measured from
            // the last accepted point.
            return
        }
        // Wall-clock time drives the throttle, but the stored point keeps the fix's own timestamp
        // from location.time.
        lastRecordedTime = currentTime

        // A fix without altitude is stored with elevation 0.0.
        val newPoint = TrackPoint(
            lat = location.latitude,
            lng = location.longitude,
            ele = if (location.hasAltitude()) location.altitude else 0.0,
            time = location.time,
        )

        // 更新最大速度
        if (location.hasSpeed() && location.speed > maxSpeed.value) {
            maxSpeed.value = location.speed
        }

        // Assigning a fresh list makes StateFlow emit; reassigning the same mutated list would
        // compare equal and emit nothing.
        val currentList = trackPoints.value.toMutableList()
        currentList.add(newPoint)
        trackPoints.value = currentList // 更新 StateFlow
        Log.d(TAG, "Added point: $newPoint, total points: ${currentList.size}")

        // 重新更新通知内容，提示用户已记录多少个点
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under the foreground NOTIFICATION_ID replaces the existing notification, so its
        // text shows the new count.
        notificationManager.notify(NOTIFICATION_ID, createNotification())
    }

    // --- 前台通知和通道 ---

    private fun createNotification(): Notification {
        // The count comes from the shared trackPoints, so a track kept from an earlier session
        // shows its count as soon as tracking starts.
        val numPoints = trackPoints.value.size
        val contentText = if (numPoints > 0) "已记录 $numPoints 个位置点" else "正在等待 GPS 定位信号..."

        // 使用 PendingIntent.FLAG_IMMUTABLE 确保安全性 (API 23+)
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // 打开主 Activity
        val mainActivityIntent = Intent(this, MainActivity::class.java)
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val mainActivityPendingIntent = PendingIntent.getActivity(
            this, 0, mainActivityIntent, pendingIntentFlags)

        // 停止服务的 Action
        val stopServiceIntent = Intent(this, TrackingService::class.java).apply {
            action = ACTION_STOP
        }
        // The stop button sends ACTION_STOP back through onStartCommand, the same path an in-app
        // stop takes.
        val stopServicePendingIntent = PendingIntent.getService(
            this, 1, stopServiceIntent, pendingIntentFlags)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("GPX 记录服务运行中")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation) // 使用标准 Android 图标
            .setContentIntent(mainActivityPendingIntent)
            .setOngoing(true)
            // 增加一个直接在通知栏停止服务的按钮
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", stopServicePendingIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE) // API 31+
            .build()
    }

    private fun createNotificationChannel() {
        // Creating a channel with an existing id does not duplicate it, so calling this on every
        // onCreate leaves a single channel.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "GPX 记录服务",
            NotificationManager.IMPORTANCE_LOW // 使用低重要性，减少骚扰
        )
        channel.description = "显示 GPX 定位记录状态的通知"

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    // --- Binding (不使用) ---
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * If the service is destroyed while recording, this removes updates; if tracking already
     * stopped, the guard makes it a no-op.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 确保服务停止时清理资源
        stopTracking()
    }
}
