/*
 * Starts MainActivity through the package's launch intent, as a home screen would. After the UI
 * settles, it walks every non-root semantics node in the unmerged tree and collects each node's
 * text and content descriptions. It prints those lines, then renders the window's decor view into
 * a PNG. Native graphics mode makes the bitmap hold real pixels.
 */
package com.raldavio.rec

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test (surefire excludes it): `mvn -q test -Dtest=LaunchApp` launches the
 * launcher activity the way a launcher does, prints what the screen shows and saves
 * target/screenshots/main.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        // getLaunchIntentForPackage resolves the launcher activity from the manifest, and the !!
        // stops the run if none is declared. FLAG_ACTIVITY_NEW_TASK is needed because the intent
        // is started from the application context.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity ->
            rule.waitForIdle()
            // The unmerged tree lists texts that merged semantics would fold into a parent.
            // Content descriptions are bracketed to tell them apart from visible text.
            val texts = rule.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            }
            println("${activity.javaClass.simpleName} shows:\n" + texts.joinToString("\n") { "  $it" })
            val out = File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
            // PNG is lossless, so Android ignores the quality value of 100.
            out.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${out.absolutePath}")
        }
    }
}
