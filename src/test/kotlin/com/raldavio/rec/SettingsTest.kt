/*
 * Checks the settings screen. Chosen options are written to the gpx_tracker_prefs preferences,
 * applied to the running activity, and shown again after a relaunch. NFC tag intents delivered to
 * MainActivity bind a tag, start recording, or only show a toast, depending on the trigger switch,
 * the bound id, permissions and tracking state. Each case ends with resetApp, and the relaunch
 * inside the first case calls it to get a fresh activity that must read the saved values back.
 */
package com.raldavio.rec

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h640dp")
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each use fetches the preferences again and sees the latest writes.
     */
    private val prefs get() = app.getSharedPreferences("gpx_tracker_prefs", Context.MODE_PRIVATE)

    @After fun tearDown() = resetApp()

    /**
     * Builds the intent a tag scan delivers; the app turns the id bytes into upper-case hex, e.g.
     * 0x0A, 0x1B becomes "0A1B".
     */
    private fun tag(vararg id: Byte) = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id)

    private fun openSettings() = rule.onNodeWithText("设置").performClick()

    @Test fun settingsAreSavedAppliedAndReadBackOnReopen() {
        val activity = launchMain().get()
        openSettings()
        rule.onNodeWithText("1 秒").performClick()
        rule.onNodeWithText("震动反馈").performClick()
        rule.onNodeWithText("保持屏幕常亮").performClick()
        rule.onNodeWithText("复制存储路径").performClick()
        rule.onNodeWithText("关于").performClick()
        rule.onNodeWithText("确定").performClick()
        // The defaults passed here differ from the chosen values, so the checks pass only if the
        // values were actually stored.
        assertEquals(1, prefs.getInt("tracking_interval_seconds", 5))
        assertFalse(prefs.getBoolean("vibration_enabled", true))
        // Keep-screen-on is applied to the live window, not only stored.
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(gpxStorageDir(app).absolutePath, clip)

        // Destroys the activity so the relaunch must restore every value from preferences.
        resetApp()
        val reopened = launchMain().get()
        openSettings()
        rule.onNodeWithText("1 秒").assertIsSelected()
        rule.onNodeWithText("震动反馈").assertIsOff()
        rule.onNodeWithText("保持屏幕常亮").assertIsOn()
        assertTrue(reopened.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test fun nfcTagBindsStartsRecordingAndCanBeRebound() {
        grantPermissions()
        val controller = launchMain()
        openSettings()
        rule.onNodeWithText("NFC 刷卡开始记录").performClick()
        // No tag is bound yet, so this first scan binds 0A1B.
        controller.newIntent(tag(0x0A, 0x1B))
        assertEquals("0A1B", prefs.getString("nfc_bound_tag_id", ""))
        // The same tag again, with permissions granted and nothing recording, sends ACTION_START.
        controller.newIntent(tag(0x0A, 0x1B))
        assertEquals(TrackingService.ACTION_START, shadowOf(app).nextStartedService.action)
        controller.newIntent(tag(0x7F))
        assertEquals("检测到未绑定的 NFC 标签: 7F", ShadowToast.getTextOfLatestToast())
        // While recording, the bound tag only shows a toast and queues no service start.
        TrackingService.isTracking.value = true
        controller.newIntent(tag(0x0A, 0x1B))
        assertEquals("检测到绑定的 NFC 标签，当前正在记录中...", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        // Rebinding clears the bound id, so the next scanned tag, 7F, becomes the bound one.
        rule.onNodeWithText("重新绑定 NFC 标签").performClick()
        controller.newIntent(tag(0x7F))
        assertEquals("7F", prefs.getString("nfc_bound_tag_id", ""))
    }

    @Test fun nfcTagIsIgnoredWhenTriggerIsOffAndCannotStartWithoutPermission() {
        val controller = launchMain()
        // With the trigger off, a scan does nothing at all, not even a toast.
        controller.newIntent(tag(0x0A))
        assertNull(ShadowToast.getLatestToast())
        openSettings()
        rule.onNodeWithText("NFC 刷卡开始记录").performClick()
        // The first scan binds 0A; the second matches it, but with no location permission it shows
        // the permission toast and starts no service.
        controller.newIntent(tag(0x0A))
        controller.newIntent(tag(0x0A))
        assertEquals("未授予位置权限，无法自动启动记录", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }
}
