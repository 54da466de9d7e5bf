/*
 * Hosts the Compose UI of the GPS track recorder and turns platform callbacks into Compose state.
 * MainActivity switches NFC foreground dispatch on only while resumed and only when the registered
 * predicate allows it, and it passes tag IDs as hex strings to the callback from GpxTrackerApp.
 * GpxTrackerApp collects the TrackingService flows and listens to GNSS status and GPS fixes while
 * it holds location permission. It saves the track when recording stops and shows tabs for
 * recording, history and settings. Each dialog and sheet is driven by one state value, which its
 * handler objects write back.
 */
package com.raldavio.rec

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The NFC fields are filled by registerNfcCallback from the composition. resumed mirrors the
 * lifecycle, because foreground dispatch needs a resumed activity.
 */
class MainActivity : ComponentActivity() {
    private var nfcAdapter: NfcAdapter? = null
    private var nfcCallback: ((String) -> Unit)? = null
    /**
     * Defaults to false, so tags that arrive before any registration are ignored.
     */
    private var nfcEnabled: () -> Boolean = { false }
    private var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        setContent {
            MaterialTheme {
                // The composition reaches NFC only through these two bound method references.
                GpxTrackerApp(::registerNfcCallback, ::disableNfcDispatch)
            }
        }
    }

    /**
     * Keeps the tag callback and the predicate that says whether tags are wanted at all.
     */
    fun registerNfcCallback(callback: ((String) -> Unit)?, isEnabled: () -> Boolean) {
        // Both values are stored before the resumed check, so a registration made while paused
        // takes effect at the next onResume.
        nfcCallback = callback
        nfcEnabled = isEnabled
        if (resumed && isEnabled()) {
            // SINGLE_TOP sends each tag intent to onNewIntent on this instance instead of starting
            // another activity.
            val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // FLAG_MUTABLE lets the system add the tag extras to the intent, and null filters and
            // tech lists accept every tag.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
            nfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
        }
    }

    fun disableNfcDispatch() {
        // Foreground dispatch may only be switched off while the activity is resumed.
        if (resumed) nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        // resumed is set before re-registering, so the stored callback and predicate re-enable the
        // dispatch that onPause switched off.
        resumed = true
        registerNfcCallback(nfcCallback, nfcEnabled)
    }

    override fun onPause() {
        // Dispatch is disabled while resumed is still true, because disableNfcDispatch checks that
        // flag.
        disableNfcDispatch()
        resumed = false
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a tag ID, such as plain relaunches, stop here.
        val tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: return
        // Each byte becomes two uppercase hex digits, so bytes 0x04 and 0xA1 give "04A1". The
        // callback runs only while the predicate holds.
        if (nfcEnabled()) nfcCallback?.invoke(tagId.joinToString("") { String.format("%02X", it) })
    }
}

// 定位监听：保持 GPS 开启，收到首个定位即表示 GPS 已就绪。
// The provider and status methods have no default body below API 30, so they are overridden here.
internal class GpsReadyListener(
    private val isGpsReady: MutableState<Boolean>,
) : LocationListener {
    /**
     * Any fix sets the flag, and nothing here sets it back to false.
     */
    override fun onLocationChanged(location: Location) {
        isGpsReady.value = true
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Called only below API 29")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}


/**
 * Root composable: all screen state lives here as remembered state and flows down to the tabs,
 * dialogs and handler objects built on each recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GpxTrackerApp(registerNfcCallback: (((String) -> Unit)?, () -> Boolean) -> Unit, disableNfcDispatch: () -> Unit) {
    val context = LocalContext.current
    // The settings callbacks below write to this same preferences file, so values survive
    // restarts.
    val sharedPrefs = remember { context.getSharedPreferences("gpx_tracker_prefs", Context.MODE_PRIVATE) }
    val permissionsToRequest = remember {
        // Fine and coarse location are always requested. POST_NOTIFICATIONS is added only from API
        // 33, where it exists as a runtime permission.
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
    }
    // take(1) means only fine location decides this flag, so a denied notification permission does
    // not block GNSS listening.
    val hasLocationPermission = remember { mutableStateOf(hasRequiredPermissions(context, permissionsToRequest.take(1))) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map is ignored, and the grant is read again from the system after the request
        // returns.
        hasLocationPermission.value = hasRequiredPermissions(context, permissionsToRequest.take(1))
    }
    LaunchedEffect(Unit) {
        // Runs once per entry into the composition and asks for every missing permission together.
        if (!hasRequiredPermissions(context, permissionsToRequest)) permissionLauncher.launch(permissionsToRequest.toTypedArray())
    }

    // isTracking stays a State rather than a delegated value, so handlers and the elapsed-time
    // loop read its current value when they run.
    val isTracking = TrackingService.isTracking.collectAsState()
    val trackPoints by TrackingService.trackPoints.collectAsState()
    val startTime by TrackingService.startTime.collectAsState()
    val maxSpeed by TrackingService.maxSpeed.collectAsState()

    val selectedTab = remember { mutableStateOf(0) }
    val historyFiles = remember { mutableStateOf(loadHistoryFiles(context)) }
    val selectedFiles = remember { mutableStateListOf<File>() }
    val isMultiSelectMode = remember { mutableStateOf(false) }
    val showBottomSheetFile = remember { mutableStateOf<File?>(null) }
    val showRenameDialog = remember { mutableStateOf<File?>(null) }
    val renameInputText = remember { mutableStateOf("") }
    val showDeleteConfirmDialog = remember { mutableStateOf<File?>(null) }
    val showBatchDeleteDialog = remember { mutableStateOf(false) }
    val showNotReadyConfirmDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    val isGpsReady = remember { mutableStateOf(false) }
    val totalSatellites = remember { mutableStateOf(0) }
    val usedSatellites = remember { mutableStateOf(0) }
    // Settings are read from preferences once per composition entry. The defaults are 5 seconds,
    // vibration on, screen not kept on and NFC trigger off.
    val intervalSeconds = remember { mutableStateOf(sharedPrefs.getInt("tracking_interval_seconds", 5)) }
    val vibrationEnabled = remember { mutableStateOf(sharedPrefs.getBoolean("vibration_enabled", true)) }
    val keepScreenOn = remember { mutableStateOf(sharedPrefs.getBoolean("keep_screen_on", false)) }
    val nfcTriggerEnabled = remember { mutableStateOf(sharedPrefs.getBoolean("nfc_trigger_enabled", false)) }
    // A null from getString is replaced by the same default, so this state never holds null.
    val boundNfcTagId = remember { mutableStateOf(sharedPrefs.getString("nfc_bound_tag_id", "") ?: "") }

    // NFC：触发开关变化时重新注册，使前台分发随之开启或关闭
    DisposableEffect(nfcTriggerEnabled.value) {
        // The effect is keyed on the trigger switch, so turning it on or off re-registers, and
        // MainActivity then evaluates the predicate again.
        registerNfcCallback(
            NfcTagHandler(sharedPrefs, context, permissionsToRequest, nfcTriggerEnabled, boundNfcTagId, isTracking),
            NfcTriggerEnabledPredicate(nfcTriggerEnabled)
        )
        // Both activity callbacks go to NfcDisposeResult, which runs when the switch changes again
        // or the screen leaves the composition.
        NfcDisposeResult(registerNfcCallback, disableNfcDispatch)
    }

    // GNSS：卫星状态与 GPS 定位监听
    DisposableEffect(hasLocationPermission.value) {
        // Without fine location nothing is registered, and the effect restarts when the permission
        // flag changes.
        if (!hasLocationPermission.value) return@DisposableEffect EmptyDisposeResult()
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val callback = SatelliteStatusCallback(totalSatellites, usedSatellites)
        val locationListener = GpsReadyListener(isGpsReady)
        // Both the status callback and the location listener are delivered on the main looper.
        locationManager.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
        // GPS fixes are requested every 1000 ms with no minimum distance, and the listener uses
        // them only to set isGpsReady.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper())
        // The same manager, callback and listener are handed over so they are unregistered
        // together when the effect ends.
        GnssDisposeResult(locationManager, callback, locationListener)
    }

    LaunchedEffect(keepScreenOn.value) {
        // This cast assumes LocalContext is the activity, as it is under setContent; any other
        // context fails here.
        val window = (context as Activity).window
        if (keepScreenOn.value) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // 记录结束（界面或通知栏停止）时保存 GPX 文件并清空当前轨迹
    LaunchedEffect(isTracking.value) {
        // Runs on every change of isTracking, including the first composition, so points still
        // held while tracking reads false are saved when the screen opens.
        if (!isTracking.value && trackPoints.isNotEmpty()) {
            // Falls back to the first point's time when the service has no start time.
            val file = saveTrackToGpx(context, trackPoints, startTime ?: trackPoints.first().time)
            // Clearing right after saving empties trackPoints, so a later run of this effect has
            // nothing left to save again.
            TrackingService.clearTrack()
            historyFiles.value = loadHistoryFiles(context)
            Toast.makeText(context, "轨迹已保存: ${file.name}", Toast.LENGTH_SHORT).show()
        }
    }

    // Restarted whenever isTracking or startTime changes. With no start time the producer ends at
    // once and the value stays as it was.
    val elapsedSeconds by produceState(0L, isTracking.value, startTime) {
        val start = startTime ?: return@produceState
        // The loop reads isTracking again every second and ends when it turns false. 61 500 ms
        // after the start it shows 61 s, which is 00:01:01.
        while (isTracking.value) {
            value = (System.currentTimeMillis() - start) / 1000
            delay(1000)
        }
    }

    // Every permission must be granted before starting. When all are granted but no fix has
    // arrived yet, the user must first confirm in a dialog.
    val onStartClick: () -> Unit = {
        if (!hasRequiredPermissions(context, permissionsToRequest)) {
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        } else if (!isGpsReady.value) {
            showNotReadyConfirmDialog.value = true
        } else {
            // Builds the same handler that the dialog's confirm button uses and calls it at once.
            StartTrackingLambda(context, showNotReadyConfirmDialog)()
        }
    }
    // Stopping goes through the service. The save happens later, in the isTracking effect, once
    // the flow turns false.
    val onStopClick: () -> Unit = {
        context.startService(Intent(context, TrackingService::class.java).apply { action = TrackingService.ACTION_STOP })
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.gpxrec_logo), contentDescription = null, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(8.dp))
            Text("GPX 记录器", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1E1F22))
        }
        TabRow(selectedTabIndex = selectedTab.value) {
            listOf("记录", "历史", "设置").forEachIndexed { i, title ->
                Tab(selected = selectedTab.value == i, onClick = { selectedTab.value = i }, text = { Text(title) })
            }
        }
        // Index 0 records, 1 shows history, and any other index shows settings.
        when (selectedTab.value) {
            0 -> Column(Modifier.padding(16.dp)) {
                // Recomputed only when the trackPoints list instance changes.
                val distanceMeters = remember(trackPoints) { trackDistanceMeters(trackPoints) }
                Text(formatElapsedTime(elapsedSeconds), fontSize = 40.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1E1F22))
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    // 1234.5 m shows as 1.23 km, and 987.4 m shows as 987 m.
                    StatItem("距离", if (distanceMeters >= 1000f) String.format(Locale.US, "%.2f km", distanceMeters / 1000f) else String.format(Locale.US, "%.0f m", distanceMeters))
                    StatItem("记录点", "${trackPoints.size}")
                    // The factor 3.6 turns meters per second into km/h, so 5 m/s shows as 18.0
                    // km/h.
                    StatItem("最高速度", String.format(Locale.US, "%.1f km/h", maxSpeed * 3.6f))
                    StatItem("卫星", "${usedSatellites.value}/${totalSatellites.value}")
                }
                Text(if (isGpsReady.value) "GPS 已定位" else "等待 GPS 定位...", fontSize = 12.sp, color = Color(0xFF5E6573))
                Spacer(Modifier.height(12.dp))
                // The start button and the stop slider swap on isTracking, so only one of them is
                // shown.
                if (!isTracking.value) {
                    Button(onClick = onStartClick, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("开始记录", fontSize = 18.sp) }
                } else {
                    StopSlider(onStopClick)
                }
                // asReversed is a live view, not a copy, and lists the newest point first.
                val points = remember(trackPoints) { trackPoints.asReversed() }
                val itemContent = remember(points) { PointsHistoryItemContent(points, trackPoints, SimpleDateFormat("HH:mm:ss", Locale.US)) }
                LazyColumn(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    items(points.size) { itemContent(this, it) }
                }
            }
            1 -> Column {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (isMultiSelectMode.value) {
                        Text("已选择 ${selectedFiles.size} 项", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        IconButton(onClick = BatchDeleteLambda(showBatchDeleteDialog)) {
                            Icon(painterResource(R.drawable.ic_delete), contentDescription = "批量删除", tint = Color.Unspecified)
                        }
                        IconButton(onClick = ExitMultiSelectLambda(selectedFiles, isMultiSelectMode)) {
                            Icon(painterResource(R.drawable.ic_clear), contentDescription = "退出多选", tint = Color.Unspecified)
                        }
                    } else {
                        Text("共 ${historyFiles.value.size} 条记录", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        TextButton(onClick = RefreshHistoryLambda(context, historyFiles)) { Text("刷新") }
                    }
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    val files = historyFiles.value
                    // Rows are keyed by absolute path, so each row keeps its identity across
                    // reloads and deletes.
                    items(files.size, key = { files[it].absolutePath }) { index ->
                        HistoryListItemContent(files, index, selectedFiles, isMultiSelectMode.value, files,
                            onItemLongClick = { file ->
                                if (!isMultiSelectMode.value) {
                                    // A long press outside multi-select enters it with that file
                                    // as the first selection; inside multi-select it does nothing.
                                    isMultiSelectMode.value = true
                                    selectedFiles.add(file)
                                }
                            },
                            onItemClick = { file ->
                                if (!isMultiSelectMode.value) {
                                    // A plain tap opens the action sheet for the file.
                                    showBottomSheetFile.value = file
                                } else if (!selectedFiles.remove(file)) {
                                    // In multi-select, remove returns false only when the file was
                                    // not selected, so this adds it, and a selected file is simply
                                    // removed.
                                    selectedFiles.add(file)
                                }
                            })
                    }
                }
            }
            else -> SettingsScreen(
                intervalSeconds = intervalSeconds.value,
                onIntervalSecondsChange = {
                    intervalSeconds.value = it
                    sharedPrefs.edit().putInt("tracking_interval_seconds", it).apply()
                },
                vibrationEnabled = vibrationEnabled.value,
                onVibrationEnabledChange = {
                    vibrationEnabled.value = it
                    sharedPrefs.edit().putBoolean("vibration_enabled", it).apply()
                },
                keepScreenOn = keepScreenOn.value,
                onKeepScreenOnChange = {
                    keepScreenOn.value = it
                    sharedPrefs.edit().putBoolean("keep_screen_on", it).apply()
                },
                nfcTriggerEnabled = nfcTriggerEnabled.value,
                onNfcTriggerEnabledChange = {
                    nfcTriggerEnabled.value = it
                    sharedPrefs.edit().putBoolean("nfc_trigger_enabled", it).apply()
                },
                boundNfcTagId = boundNfcTagId.value,
                onRebindNfcClick = {
                    boundNfcTagId.value = ""
                    sharedPrefs.edit().remove("nfc_bound_tag_id").apply()
                    Toast.makeText(context, "已解除绑定，下次刷卡将绑定新标签", Toast.LENGTH_SHORT).show()
                },
                storagePath = remember { gpxStorageDir(context).absolutePath },
                onAboutClick = { showAboutDialog.value = true }
            )
        }
    }

    // The sheet is shown while showBottomSheetFile holds a file, and dismissing it sets the state
    // to null.
    showBottomSheetFile.value?.let { file ->
        ModalBottomSheet(onDismissRequest = { showBottomSheetFile.value = null }) {
            Text(file.name, Modifier.padding(horizontal = 24.dp, vertical = 8.dp), fontWeight = FontWeight.Bold)
            SheetAction(R.drawable.ic_map, "在地图中查看", OpenInMapLambda(context, showBottomSheetFile, file))
            SheetAction(R.drawable.ic_share, "分享", ShareLambda(context, file, showBottomSheetFile))
            SheetAction(R.drawable.ic_edit, "重命名", RenameLambda(file, showBottomSheetFile, showRenameDialog))
            SheetAction(R.drawable.ic_delete, "删除", DeleteLambda(file, showBottomSheetFile, showDeleteConfirmDialog))
            SheetAction(R.drawable.ic_export, "导出到下载目录并打开网页", OpenBrowserLambda(file, context, showBottomSheetFile))
            Spacer(Modifier.height(32.dp))
        }
    }
    // Shown while showRenameDialog holds a file. The effect keyed on that file fills the field
    // with its name without extension each time a different file opens the dialog.
    showRenameDialog.value?.let { file ->
        LaunchedEffect(file) { renameInputText.value = file.nameWithoutExtension }
        // Tapping outside and pressing cancel share one handler, and confirm receives the typed
        // text through renameInputText.
        AlertDialog(
            onDismissRequest = CancelRenameLambda(showRenameDialog),
            title = { Text("重命名") },
            text = {
                OutlinedTextField(value = renameInputText.value, onValueChange = RenameTextChangeLambda(renameInputText),
                    singleLine = true, trailingIcon = { ClearRenameIcon(renameInputText)() })
            },
            confirmButton = { TextButton(onClick = RenameConfirmLambda(context, file, showRenameDialog, renameInputText, historyFiles)) { Text("确定") } },
            dismissButton = { TextButton(onClick = CancelRenameLambda(showRenameDialog)) { Text("取消") } }
        )
    }
    // Shown while showDeleteConfirmDialog holds a file, and that same file is passed to the
    // confirm handler.
    showDeleteConfirmDialog.value?.let { file ->
        ConfirmDialog("删除记录", "确定要删除 ${file.name} 吗？", "删除",
            DeleteConfirmLambda(file, context, showDeleteConfirmDialog, historyFiles),
            DeleteCancelLambda(showDeleteConfirmDialog))
    }
    if (showBatchDeleteDialog.value) {
        // The count in the message is read from selectedFiles on each recomposition.
        ConfirmDialog("批量删除", "确定要删除选中的 ${selectedFiles.size} 个文件吗？", "删除",
            BatchDeleteConfirmLambda(selectedFiles, context, showBatchDeleteDialog, isMultiSelectMode, historyFiles),
            BatchDeleteCancelLambda(showBatchDeleteDialog))
    }
    if (showNotReadyConfirmDialog.value) {
        // Confirming starts recording without a fix, through the same handler as a direct start.
        ConfirmDialog("GPS 尚未定位", "还没有收到 GPS 定位，仍要开始记录吗？", "开始",
            StartTrackingLambda(context, showNotReadyConfirmDialog),
            NotReadyCancelLambda(showNotReadyConfirmDialog))
    }
    if (showAboutDialog.value) {
        // No dismiss handler is passed, so ConfirmDialog closes the dialog through the confirm
        // action and shows no cancel button.
        ConfirmDialog("关于", "GPX 记录器 1.0\n记录 GPS 轨迹并保存为 GPX 文件。", "确定", { showAboutDialog.value = false }, null)
    }
}

@Composable
private fun StatItem(label: String, value: String) {
    Column {
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1E1F22))
        Text(label, fontSize = 11.sp, color = Color(0xFF8A94A6))
    }
}

/**
 * 拖动停止控件：把圆形按钮拖到末端才会停止记录
 */
@Composable
private fun StopSlider(onStopClick: () -> Unit) {
    // offsetX is the target position. animatedOffsetX follows it instantly while dragging and
    // eases over 200 ms otherwise.
    val offsetX = remember { mutableStateOf(0f) }
    val isDragging = remember { mutableStateOf(false) }
    val animatedOffsetX = animateFloatAsState(offsetX.value, if (isDragging.value) snap() else tween(200), label = "stopOffset")
    BoxWithConstraints(Modifier.fillMaxWidth().height(56.dp).background(Color(0xFFFFEBEE), RoundedCornerShape(28.dp))) {
        // The knob can travel the track width minus its own 56 dp; a 360 dp track at density 2
        // gives 608 px.
        val dragRangePx = with(LocalDensity.current) { (maxWidth - 56.dp).toPx() }
        Text("向右滑动停止记录 →", Modifier.align(Alignment.Center), color = Color(0xFFC62828))
        // pointerInput is keyed on dragRangePx, so the gesture handler restarts with the new range
        // when the width changes.
        Box(
            Modifier.offset(ControlButtonsOffsetLambda(animatedOffsetX)).size(56.dp).background(Color(0xFFE53935), CircleShape)
                .pointerInput(dragRangePx) { controlDragGestures(isDragging, dragRangePx, onStopClick, offsetX) }
        ) {
            Text("停止", Modifier.align(Alignment.Center), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * One tappable row of the bottom sheet. Color.Unspecified as tint keeps the icon's own colors.
 */
@Composable
private fun SheetAction(icon: Int, label: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
        Spacer(Modifier.width(16.dp))
        Text(label, fontSize = 16.sp)
    }
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirmText: String, onConfirm: () -> Unit, onDismiss: (() -> Unit)?) {
    // With no onDismiss, tapping outside or pressing back also runs onConfirm, and the dismiss
    // button is left out.
    AlertDialog(
        onDismissRequest = onDismiss ?: onConfirm,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = onDismiss?.let { { TextButton(onClick = it) { Text("取消") } } }
    )
}

/**
 * Stateless: every value arrives as a parameter, and every change leaves through a callback that
 * the caller persists.
 */
@Composable
fun SettingsScreen(
    intervalSeconds: Int,
    onIntervalSecondsChange: (Int) -> Unit,
    vibrationEnabled: Boolean,
    onVibrationEnabledChange: (Boolean) -> Unit,
    keepScreenOn: Boolean,
    onKeepScreenOnChange: (Boolean) -> Unit,
    nfcTriggerEnabled: Boolean,
    onNfcTriggerEnabledChange: (Boolean) -> Unit,
    boundNfcTagId: String,
    onRebindNfcClick: () -> Unit,
    storagePath: String,
    onAboutClick: () -> Unit,
) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("记录间隔", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected only when its value equals intervalSeconds, so a stored value
            // outside this list selects none.
            listOf(1, 2, 5, 10, 30).forEach { opt ->
                FilterChip(selected = opt == intervalSeconds, onClick = IntervalOptionHandler(onIntervalSecondsChange, opt, context), label = { Text("${opt} 秒") })
            }
        }
        SwitchRow("震动反馈", vibrationEnabled, VibrationToggleHandler(onVibrationEnabledChange, context))
        SwitchRow("保持屏幕常亮", keepScreenOn, KeepScreenOnChangeHandler(onKeepScreenOnChange, context))
        SwitchRow("NFC 刷卡开始记录", nfcTriggerEnabled, NfcTriggerToggleHandler(onNfcTriggerEnabledChange, context))
        // The subtitle shows the bound tag ID, or 未绑定 when no tag is stored.
        ActionRow("重新绑定 NFC 标签", if (boundNfcTagId.isEmpty()) "未绑定" else "已绑定: $boundNfcTagId", RebindNfcAction(onRebindNfcClick, context))
        ActionRow("复制存储路径", storagePath, CopyStoragePathAction(context, storagePath))
        ActionRow("关于", "GPX 记录器 1.0", AboutAction(onAboutClick, context))
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch gets no callback, so a tap anywhere on the row
    // flips the setting and the Switch only displays it.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun ActionRow(title: String, subtitle: String, onClick: () -> Unit) {
    // The whole row is the click target, and the chevron is only decoration.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(subtitle, fontSize = 12.sp, color = Color(0xFF8A94A6))
        }
        Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Unspecified)
    }
}
