package com.zalnora.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import uniffi.hv_mobile.ConnectTarget

/** The session screens as MainActivity shows them, against the stand-in core's sample world. */
@RunWith(AndroidJUnit4::class)
class SessionScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val model get() = ViewModelProvider(rule.activity)[AppModel::class.java]

    @Before fun world() = World.reset()

    /** Signs in as alice and opens [device]. */
    private fun connect(device: String, kind: String = "desktop"): SessionController {
        rule.runOnIdle { model.signIn("https://hv.example.org", "alice", "alice-pass", "") }
        rule.waitUntil(5_000) { model.account != null }
        rule.runOnIdle { model.connect(device, ConnectTarget.Account(model.account!!, device, null), kind = kind) }
        return model.session!!
    }

    /** [connect], then waits until the host has said hello. */
    private fun open(device: String, kind: String = "desktop"): SessionController =
        connect(device, kind).also { c -> rule.waitUntil(5_000) { c.connected && (kind != "desktop" || c.screenWidth > 0) } }

    private fun menu(item: String) {
        rule.onNodeWithText("Menu").performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun logged(line: String) = rule.waitUntil(5_000) { line in World.inputLog().lines() }
    private fun logged(line: Regex) = rule.waitUntil(5_000) { World.inputLog().lines().any(line::matches) }
    private fun tap(vararg labels: String) = labels.forEach { rule.onNodeWithText(it).performClick() }

    private fun surface(): SurfaceView = views(rule.activity.window.decorView).filterIsInstance<SurfaceView>().single()
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun desktopPointerKeysDisplaySoundClipboard() {
        val c = open("22A44B32X60Z")
        // Trackpad: a tap clicks where the pointer is (centred), a drag slides it right.
        rule.onRoot().performTouchInput { click(center) }
        logged("click 0.500 0.500 left")
        rule.onRoot().performTouchInput { swipe(center, center + Offset(width / 4f, 0f)) }
        logged(Regex("pointer_move 0\\.[6-9]\\d\\d 0\\.500"))
        // Ctrl latches for one key; plain letters are typed as text.
        menu("Keyboard")
        tap("Ctrl", "c", "q", "⏎")
        logged("key Enter false")
        val keys = World.inputLog().lines().dropWhile { !it.startsWith("key Control") }
        assertEquals(
            listOf("key Control true", "key c true", "key c false", "key Control false", "type_text q", "key Enter true", "key Enter false"),
            keys.take(7),
        )
        menu("Next display")
        logged("select_display 1")
        rule.waitUntil(5_000) { c.display == 1 && c.screenWidth == 1280 }
        menu("Sound off")
        logged("set_media 30 0")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        rule.runOnIdle { clipboard.setPrimaryClip(ClipData.newPlainText("t", "from the phone")) }
        menu("Send clipboard")
        logged("set_clipboard from the phone")
        menu("Ctrl+Alt+Del")
        logged("ctrl_alt_del")
        menu("Disconnect")
        rule.waitUntil(5_000) { model.session == null }
    }

    @Test fun touchGestures() {
        open("22A44B32X60Z")
        rule.onRoot().performTouchInput { longClick(center) }
        logged("click 0.500 0.500 right")
        // Direct: the picture (16:9) fills the width, centred; a tap a quarter across clicks there.
        rule.runOnIdle { model.mouseMode = false }
        rule.onRoot().performTouchInput { click(Offset(width / 4f, centerY)) }
        logged("click 0.250 0.500 left")
        rule.onRoot().performTouchInput { swipe(Offset(width / 4f, centerY), Offset(width * 3 / 4f, centerY)) }
        logged("pointer_button left false")
        val drag = World.inputLog().lines().dropWhile { it != "click 0.250 0.500 left" }.drop(1)
        assertEquals(listOf("pointer_move 0.250 0.500", "pointer_button left true"), drag.take(2))
        assertEquals("pointer_move 0.750 0.500", drag[drag.size - 2])
        // Two fingers moving up together scroll down; spreading them zooms the picture.
        rule.onRoot().performTouchInput {
            down(0, center - Offset(40f, 0f)); down(1, center + Offset(40f, 0f))
            repeat(10) { updatePointerBy(0, Offset(0f, -15f)); updatePointerBy(1, Offset(0f, -15f)); move() }
            up(0); up(1)
        }
        logged(Regex("scroll 0\\.000 [1-9]\\.000"))
        val before = surface().width
        rule.onRoot().performTouchInput {
            pinch(center - Offset(20f, 0f), center - Offset(100f, 0f), center + Offset(20f, 0f), center + Offset(100f, 0f))
        }
        rule.waitUntil(5_000) { surface().width > before * 2 }
    }

    @Test fun controlHandedOverAndRequested() {
        val c = open("73F99G87C15E")
        rule.onNodeWithText("Hand over control?").assertExists()
        rule.onNodeWithText("Carol asks to control Shared PC.").assertExists()
        tap("Hand over")
        logged(Regex("answer_control \\d+ true"))
        rule.onNodeWithText("Carol has control").assertExists()
        menu("Request control")
        logged("request_control")
        rule.waitUntil(5_000) { c.level == "control" }
    }

    @Test fun passwordPromptAndRetry() {
        val c = connect("62E88F76B04D")
        rule.waitUntil(5_000) { c.needPassword }
        rule.onNodeWithText("Password shown on that computer").performTextInput("open-sesame")
        tap("Connect")
        rule.waitUntil(5_000) { model.session.let { it !== c && it!!.connected } }
    }

    @Test fun sessionEndedDialog() {
        rule.runOnIdle { model.connect("Locked PC", ConnectTarget.Direct("locked.lan", "not-it")) }
        rule.waitUntil(5_000) { model.session!!.ended }
        rule.onNodeWithText("Session ended").assertExists()
        rule.onNodeWithText("Wrong password").assertExists()
        tap("Close")
        rule.waitUntil(5_000) { model.session == null }
    }

    @Test fun drawingMarksErasedAndUndone() {
        val c = open("22A44B32X60Z")
        rule.waitUntil(5_000) { c.canDraw }
        fun draw(item: String) { menu("Draw"); tap(item) }
        fun stroke() = rule.onRoot().performTouchInput { swipe(Offset(width * 0.3f, centerY), Offset(width * 0.7f, centerY)) }
        draw("✏  Pen")
        stroke()
        rule.waitUntil(5_000) { c.marks.size == 1 }
        draw("✖  Eraser")
        stroke()
        rule.waitUntil(5_000) { c.marks.isEmpty() }
        draw("Undo")
        rule.waitUntil(5_000) { c.marks.size == 1 }
        assertEquals("pen", c.marks.single().tool)
    }

    @Test fun terminalTypingResizeAndExit() {
        val c = open("41C66D54Z82B", "terminal")
        rule.waitUntil(5_000) { c.terminal != null }
        tap("e", "c", "h", "o", "space", "h", "i", "⏎")
        rule.waitUntil(5_000) { termText(c.terminal).lines().contains("hi") }
        rule.onNodeWithText("\nhi\n", substring = true).assertExists()
        val cols = c.terminal!!.cols
        menu("Smaller text")
        rule.waitUntil(5_000) { c.terminal!!.cols > cols }
        tap("e", "x", "i", "t", "⏎")
        rule.waitUntil(5_000) { c.shellEnded }
        rule.onNodeWithText("The shell ended", substring = true).assertExists()
    }
}
