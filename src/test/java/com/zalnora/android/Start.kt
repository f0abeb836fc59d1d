package com.zalnora.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: launches MainActivity under Robolectric with the stand-in
 * core on a fresh copy of the sample world, opening the link given as -Dlink if any, saves a picture
 * of the screen to target/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        World.reset()
        DownloadsStandIn.register()   // stubs/downloads: Robolectric has no MediaStore
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // The core answers on its own threads; give its answers time to reach the screen.
            repeat(150) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            compose.waitForIdle()
            scenario.onActivity { save(it.window.decorView, File("target/start.png")) }
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
                .filter { it.isNotBlank() }.forEach(::println)
        }
    }

    /** Software-draws the window's views (captureToImage() waits for a frame Robolectric never commits). */
    private fun save(v: View, file: File) {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path} (${v.width}x${v.height})")
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
