/*
 * Exercises MainActivity's session screens against the sample world in World.dir. connect signs in
 * and starts a session on a device id; open additionally waits for the session to be connected
 * and, for desktops, for a screen size. Tests act through taps, menu items and touch gestures.
 * They assert on the lines the host appends to World.inputLog (waited for by logged) and on the
 * SessionController's fields. freshStart runs before MainActivity launches, so each test starts
 * from an unchanged world.
 */
package com.zalnora.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import uniffi.hv_mobile.ConnectTarget
import uniffi.hv_mobile.SessionEvent

/** The session screens as MainActivity shows them, against the stand-in core's sample world. */
@RunWith(AndroidJUnit4::class)
class SessionScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() { override fun before() = freshStart() }).around(rule)
    /**
     * Read through the activity on every use instead of being kept in a field.
     */
    private val model get() = model(rule.activity)

    /** Signs in as alice and opens [device]. */
    private fun connect(device: String, kind: String = "desktop", filesOnly: Boolean = false): SessionController {
        // runOnIdle runs the call on the main thread once the UI is idle, as the model expects.
        rule.runOnIdle { model.signIn("https://hv.example.org", "alice", "alice-pass", "") }
        rule.await { model.account != null }
        // The device string serves as both the shown name and the target's id; kind defaults to
        // "desktop".
        rule.runOnIdle { model.connect(device, ConnectTarget.Account(model.account!!, device, null), filesOnly, kind) }
        // Returned without waiting, so a test can see states such as needPassword that come before
        // connecting.
        return model.session!!
    }

    /** [connect], then waits until the host has said hello. */
    private fun open(device: String, kind: String = "desktop"): SessionController =
        connect(device, kind).also { c -> rule.await { c.connected && (kind != "desktop" || c.screenWidth > 0) } }

    private fun menu(item: String) {
        rule.onNodeWithText("Menu").performClick()
        // Later items may lie below the visible part of the menu, so each one is scrolled into
        // view before the click.
        rule.onNodeWithText(item).performScrollTo().performClick()
    }

    private fun logged(line: String) = rule.await { line in World.inputLog().lines() }
    /**
     * Regex.matches needs the whole line to match, not only a part of it.
     */
    private fun logged(line: Regex) = rule.await { World.inputLog().lines().any(line::matches) }
    private fun tap(vararg labels: String) = labels.forEach { rule.onNodeWithText(it).performClick() }

    /**
     * single() fails unless the window's view tree holds exactly one SurfaceView.
     */
    private fun surface(): SurfaceView = views(rule.activity.window.decorView).filterIsInstance<SurfaceView>().single()
    /**
     * Collects the views depth first, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun desktopPointerKeysDisplaySoundClipboard() {
        // Written before connecting, so the host has text to send to the phone's clipboard when
        // the session opens.
        java.io.File(World.dir, "clipboard.txt").writeText("from the host")
        val c = open("22A44B32X60Z")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        rule.await { clipboard.primaryClip?.getItemAt(0)?.text == "from the host" }
        // Trackpad: a tap clicks where the pointer is (centred), a drag slides it right.
        rule.onRoot().performTouchInput { click(center) }
        logged("click 0.500 0.500 left")
        rule.onRoot().performTouchInput { swipe(center, center + Offset(width / 4f, 0f)) }
        // A quarter-width drag must move x into 0.600–0.999 while y stays at 0.500.
        logged(Regex("pointer_move 0\\.[6-9]\\d\\d 0\\.500"))
        // Ctrl latches for one key; plain letters are typed as text.
        menu("Keyboard")
        tap("Ctrl", "c", "q", "⏎")
        logged("key Enter false")
        // Starts at Ctrl's press so that earlier input lines do not affect the comparison; Ctrl is
        // released straight after c, and q is sent as text.
        val keys = World.inputLog().lines().dropWhile { !it.startsWith("key Control") }
        assertEquals(
            listOf("key Control true", "key c true", "key c false", "key Control false", "type_text q", "key Enter true", "key Enter false"),
            keys.take(7),
        )
        menu("Next display")
        logged("select_display 1")
        // Display 1 of the sample host is 1280 wide, so the new width shows the switch took
        // effect.
        rule.await { c.display == 1 && c.screenWidth == 1280 }
        menu("Sound off")
        logged("set_media 30 0")
        rule.runOnIdle { clipboard.setPrimaryClip(ClipData.newPlainText("t", "from the phone")) }
        menu("Send clipboard")
        logged("set_clipboard from the phone")
        menu("Ctrl+Alt+Del")
        logged("ctrl_alt_del")
        menu("Disconnect")
        // Disconnect clears the model's session.
        rule.await { model.session == null }
    }

    @Test fun touchGestures() {
        open("22A44B32X60Z")
        rule.onRoot().performTouchInput { longClick(center) }
        // In the default trackpad mode, a long press right-clicks at the pointer, which starts at
        // the centre.
        logged("click 0.500 0.500 right")
        // Direct: the picture (16:9) fills the width, centred; a tap a quarter across clicks there.
        rule.runOnIdle { model.mouseMode = false }
        rule.onRoot().performTouchInput { click(Offset(width / 4f, centerY)) }
        logged("click 0.250 0.500 left")
        rule.onRoot().performTouchInput { swipe(Offset(width / 4f, centerY), Offset(width * 3 / 4f, centerY)) }
        logged("pointer_button left false")
        // trimEnd drops the trailing newline, so no blank last line follows the release.
        val drag = World.inputLog().trimEnd().lines().dropWhile { it != "click 0.250 0.500 left" }.drop(1)
        assertEquals(listOf("pointer_move 0.250 0.500", "pointer_button left true"), drag.take(2))
        // The line before the final release is the last move, at the drag's end three quarters
        // across.
        assertEquals("pointer_move 0.750 0.500", drag[drag.size - 2])
        // Two fingers moving up together scroll down; spreading them zooms the picture.
        rule.onRoot().performTouchInput {
            down(0, center - Offset(40f, 0f)); down(1, center + Offset(40f, 0f))
            // Both fingers, 80 px apart, rise 15 px ten times (150 px in all).
            repeat(10) { updatePointerBy(0, Offset(0f, -15f)); updatePointerBy(1, Offset(0f, -15f)); move() }
            up(0); up(1)
        }
        // Expects no horizontal scroll and a vertical scroll of a whole number from 1 to 9.
        logged(Regex("scroll 0\\.000 [1-9]\\.000"))
        val before = surface().width
        rule.onRoot().performTouchInput {
            // The fingers spread from 40 px apart to 200 px, five times the distance, so the
            // surface is expected to more than double in width.
            pinch(center - Offset(20f, 0f), center - Offset(100f, 0f), center + Offset(20f, 0f), center + Offset(100f, 0f))
        }
        rule.await { surface().width > before * 2 }
    }

    @Test fun controlHandedOverAndRequested() {
        val c = open("73F99G87C15E")
        rule.waitText("Hand over control?")
        rule.onNodeWithText("Carol asks to control Shared PC.").assertExists()
        tap("Hand over")
        // The answer carries a numeric request id and true for handing over.
        logged(Regex("answer_control \\d+ true"))
        rule.waitText("Carol has control")
        menu("Request control")
        logged("request_control")
        // After the request, the session's level must become "control".
        rule.await { c.level == "control" }
    }

    @Test fun passwordPromptAndRetry() {
        // Opened files-only and not waited on, because this device asks for a password before
        // connecting.
        val c = connect("62E88F76B04D", filesOnly = true)
        rule.await { c.needPassword }
        rule.onNodeWithText("Password shown on that computer").performTextInput("open-sesame")
        tap("Connect")
        // The retry builds a new controller, so the check is identity with c, not just a connected
        // session.
        rule.await { model.session.let { it !== c && it!!.connected } }
        // The new session keeps the files-only choice of the first attempt.
        assertTrue(model.session!!.filesOnly)
    }

    @Test fun sessionEndedDialog() {
        // A direct target with a wrong password ends the session rather than prompting again.
        rule.runOnIdle { model.connect("Locked PC", ConnectTarget.Direct("locked.lan", "not-it")) }
        rule.await { model.session!!.ended }
        rule.onNodeWithText("Session ended").assertExists()
        rule.onNodeWithText("Wrong password").assertExists()
        tap("Close")
        rule.await { model.session == null }
    }

    @Test fun drawingMarksErasedAndUndone() {
        val c = open("22A44B32X60Z")
        rule.await { c.canDraw }
        fun draw(item: String) { menu("Draw"); rule.onNodeWithText(item).performScrollTo().performClick() }
        fun stroke(y: Float) = rule.onRoot().performTouchInput {
            swipe(Offset(width * 0.3f, centerY + y), Offset(width * 0.7f, centerY + y))
        }
        draw("✏  Pen")
        stroke(-20f)
        stroke(20f)
        // Two strokes 40 px apart give two marks.
        rule.await { c.marks.size == 2 }
        draw("✖  Eraser")
        stroke(-20f)
        rule.await { c.marks.size == 1 }
        // Points hold x,y pairs, so points[1] is the first y; the mark that remains is the lower
        // stroke, below the middle.
        assertTrue(c.marks.single().points[1] > 0.5f)
        draw("Undo")
        rule.await { c.marks.isEmpty() }
        // A dragged rectangle comes back as its closed outline.
        draw("⬜  Rectangle")
        rule.onRoot().performTouchInput { swipe(center - Offset(100f, 50f), center + Offset(100f, 50f)) }
        rule.await { c.marks.size == 1 }
        val p = c.marks.single().points
        // The ten values are five corners, (x0,y0) (x1,y0) (x1,y1) (x0,y1) (x0,y0), so p[2]=p[4],
        // p[3]=p[1], and the outline ends where it began.
        assertEquals(listOf(p[0], p[1], p[4], p[1], p[4], p[5], p[0], p[5], p[0], p[1]), p)
        // The drag runs from upper left to lower right, so the far corner is greater in both x and
        // y.
        assertTrue(p[4] > p[0] && p[5] > p[1])
        // A drawing change that the engine sends while the session closes finds it gone.
        rule.runOnIdle { model.endSession(); c.onEvent(SessionEvent.Drawing) }
        // The test passes if the posted work then runs without throwing.
        rule.waitForIdle()
    }

    @Test fun terminalTypingResizeAndExit() {
        val c = open("41C66D54Z82B", "terminal")
        rule.await { c.terminal != null }
        // The chips type "echo hi" and Enter, so the shell prints a line "hi".
        tap("e", "c", "h", "o", "space", "h", "i", "⏎")
        rule.await { termText(c.terminal).lines().contains("hi") }
        rule.onNodeWithText("\nhi\n", substring = true).assertExists()
        // Smaller text: more rows, which the shell is told.
        val rows = c.terminal!!.rows
        menu("Smaller text")
        rule.await { c.terminal!!.rows > rows }
        // The shell must be told the new size, in columns then rows.
        c.terminal!!.let { logged("terminal_resize ${it.cols} ${it.rows}") }
        // A held ↑ chip repeats; sliding off it stops the repeats while the finger stays down.
        val chip = rule.onAllNodesWithText("↑")[0]
        fun ups() = World.inputLog().lines().count { it == "terminal_key ArrowUp" }
        // With autoAdvance off, the compose clock moves only through advanceTimeBy, so the repeat
        // timing is fixed.
        rule.mainClock.autoAdvance = false
        chip.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(600)
        chip.performTouchInput { moveBy(Offset(0f, -500f)) }
        val held = ups()
        rule.mainClock.advanceTimeBy(600)
        chip.performTouchInput { up() }
        rule.mainClock.autoAdvance = true
        // More than two repeats within 600 ms of holding; the count must not change after the
        // finger slides 500 px off the chip.
        assertTrue(held > 2)
        assertEquals(held, ups())
        tap("e", "x", "i", "t", "⏎")
        rule.await { c.shellEnded }
        // Typing exit ends the shell, which sets shellEnded and shows the notice.
        rule.onNodeWithText("The shell ended", substring = true).assertExists()
    }
}
