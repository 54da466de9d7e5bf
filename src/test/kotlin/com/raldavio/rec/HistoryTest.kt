/*
 * Drives the history screen of MainActivity under Robolectric with a Compose rule. Each case
 * starts from three GPX files written to the app's storage directory, with MainActivity launched
 * and switched to the history tab. The cases open a file's action sheet and check what each action
 * leaves behind: started activities, files in storage and Downloads, and toasts. Multi-select
 * batch delete is also covered. resetApp after every case tears down the activity and recording
 * state, so the cases do not depend on one another's order.
 */
package com.raldavio.rec

import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
// A taller screen than the default; larger sizes freeze a dialog holding a text field (robolectric#8460).
@Config(qualifiers = "h640dp")
class HistoryTest {
    /**
     * An empty rule launches nothing itself; launchMain starts the activity and the rule finds its
     * Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Held in creation order: index 0 is a, 1 is b, 2 is c.
     */
    private lateinit var files: List<File>

    /** Three saved tracks, a oldest and c newest; a holds three points over a minute. */
    @Before fun setUp() {
        // File i gets 3 - i points, so b holds two and c holds one.
        files = listOf("a", "b", "c").mapIndexed { i, name ->
            val points = (0..(2 - i)).map { TrackPoint(31.0 + it * 0.001, 121.0, 0.0, it * 30_000L) }
            // Modification times 1 s apart give c the newest time and a the oldest, which fixes
            // the list order checked below.
            savedTrack(name, *points.toTypedArray()).apply { setLastModified(1_700_000_000_000L + i * 1000) }
        }
        launchMain()
        rule.onNodeWithText("历史").performClick()
    }

    @After fun tearDown() = resetApp()

    /**
     * Tapping a row's title opens its action sheet, and the second tap picks an action from it.
     */
    private fun open(title: String, action: String) {
        rule.onNodeWithText(title).performClick()
        rule.onNodeWithText(action).performClick()
    }

    @Test fun listShowsEachFileNewestFirstWithItsFigures() {
        rule.onNodeWithText("共 3 条记录").assertExists()
        // Numbering counts from the oldest file, so the newest, c, is #3 and sits first.
        rule.onNodeWithText("#3 c").assertExists()
        rule.onNodeWithText("#1 a").assertExists()
        // Waits up to 5000 ms for a's per-file figures instead of asserting them at once.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("记录: 3")).fetchSemanticsNodes().isNotEmpty() }
        // a's points are stamped 0, 30 and 60 s, giving one minute.
        rule.onNodeWithText("用时: 00:01:00").assertExists()
        // a spans 0.002 degrees of latitude at a fixed longitude, about 0.002 × 111 km ≈ 222 m.
        rule.onNodeWithText("距离: 222 m").assertExists()
        rule.onNodeWithText("大小: ${files[0].length()} B").assertExists()
    }

    @Test fun sheetOpensInMapSharesAndExports() {
        open("#2 b", "在地图中查看")
        // nextStartedActivity removes the intent from Robolectric's queue, so each later call sees
        // only newer starts.
        val map = shadowOf(app).nextStartedActivity
        assertEquals(MapActivity::class.java.name, map.component!!.className)
        assertEquals(files[1].absolutePath, map.getStringExtra("gpx_file_path"))

        open("#2 b", "分享")
        // Share starts a chooser whose EXTRA_INTENT holds the actual ACTION_SEND intent.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream is a FileProvider content URI under the gpx path, not a raw file path.
        assertEquals("content://com.raldavio.rec.fileprovider/gpx/b.gpx", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())

        open("#2 b", "导出到下载目录并打开网页")
        // Export copies the file into public Downloads and then starts an ACTION_VIEW intent.
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "b.gpx").exists())
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun renameRejectsEmptyAndTakenNames() {
        open("#2 b", "重命名")
        rule.onNode(hasSetTextAction()).assertTextEquals("b")
        // Clearing the field leaves an empty name, which the rename rejects with the failure
        // toast.
        rule.onNodeWithContentDescription("清空内容").performClick()
        rule.onNodeWithText("确定").performClick()
        assertEquals("重命名失败，名称可能冲突或无效", ShadowToast.getTextOfLatestToast())
        open("#2 b", "重命名")
        // "a" is already taken by files[0], so b.gpx must survive.
        rule.onNode(hasSetTextAction()).performTextReplacement("a")
        rule.onNodeWithText("确定").performClick()
        assertTrue(files[1].exists())
        open("#2 b", "重命名")
        rule.onNode(hasSetTextAction()).performTextReplacement("hike")
        // Cancelling with a new name typed must not rename.
        rule.onNodeWithText("取消").performClick()
        assertTrue(files[1].exists())
        open("#2 b", "重命名")
        rule.onNode(hasSetTextAction()).performTextReplacement("hike")
        rule.onNodeWithText("确定").performClick()
        assertEquals("重命名成功", ShadowToast.getTextOfLatestToast())
        assertFalse(files[1].exists())
        // After renaming, b.gpx is gone and the row shows the new name.
        rule.onNodeWithText("hike", substring = true).assertExists()
    }

    @Test fun deleteAsksFirst() {
        open("#1 a", "删除")
        rule.onNodeWithText("取消").performClick()
        assertTrue(files[0].exists())
        open("#1 a", "删除")
        // With the sheet closed, the dialog's button is the only node reading 删除, so this finds a
        // single match.
        rule.onNodeWithText("删除").performClick()
        assertFalse(files[0].exists())
        rule.onNodeWithText("共 2 条记录").assertExists()
    }

    @Test fun multiSelectBatchDeletesExactlyTheChosenFiles() {
        // A long press enters multi-select with c selected; the clicks then toggle a on and b on
        // and off again, leaving c and a.
        rule.onNodeWithText("#3 c").performTouchInput { longClick() }
        rule.onNodeWithText("#1 a").performClick()
        rule.onNodeWithText("#2 b").performClick()
        rule.onNodeWithText("#2 b").performClick()
        rule.onNodeWithText("已选择 2 项").assertExists()
        rule.onNodeWithContentDescription("批量删除").performClick()
        rule.onNodeWithText("取消").performClick()
        assertTrue(files.all { it.exists() })
        rule.onNodeWithContentDescription("批量删除").performClick()
        rule.onNodeWithText("删除").performClick()
        // Exactly a and c are deleted while b remains.
        assertEquals(listOf(false, true, false), files.map { it.exists() })
        // The lone remaining file b is now numbered #1.
        rule.onNodeWithText("#1 b").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("退出多选").performClick()
        rule.onNodeWithText("共 1 条记录").assertExists()
    }
}

