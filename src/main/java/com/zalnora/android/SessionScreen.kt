/*
 * Sets up and lays out an open session. SessionScreen runs three effects that last while it is
 * shown: one for orientation, keyed on whether the picture wants landscape; one that hides the
 * system bars; and one per controller whose disposal ends a recording. It then shows the terminal
 * or desktop with the file panel over it, and the dialogs above everything. DesktopScreen places
 * the remote picture in a box sized by fitPicture and moved by the Viewport's size and topLeft.
 * Drawing, pointer, status, notice and menu layers sit over the picture. The menu button's height
 * comes from model.menuShift through menuOffset, which the drawing menu's anchor also uses.
 */
package com.zalnora.android

import android.content.pm.ActivityInfo
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.zalnora.android.ComposableSingletonsMainActivityKt as Labels

/**
 * The open session: the remote desktop, or the terminal for a terminal host, with the file panel
 * over it when open and the session's questions as dialogs. While it shows, the screen is full
 * screen, a desktop turns it sideways, and leaving it stops a recording.
 */
@Composable
fun SessionScreen(model: AppModel, controller: SessionController) {
    // With no activity, the orientation is left alone, and the bars below come out null, so hiding
    // them does nothing.
    val activity = LocalActivity.current
    // Terminals and file panels keep the orientation the phone had.
    val landscape = controller.kind == "desktop" && !controller.filesOnly
    if (activity != null) {
        // Keyed on landscape, so switching between a files-only and a full desktop session
        // disposes this effect and runs it again.
        DisposableEffect(activity, landscape) {
            // Read before any change, so the disposable gets the orientation from before this
            // screen took over.
            val previous = activity.requestedOrientation
            if (landscape) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            LandscapeDisposable(landscape, activity, previous)
        }
    }
    // Every step is a safe call: with no activity or window, bars is null and the effect only
    // builds its disposable.
    DisposableEffect(activity) {
        val bars = activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // With this behaviour, a swipe from the edge shows the bars briefly and they hide again,
        // instead of leaving full screen.
        bars?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        bars?.hide(WindowInsetsCompat.Type.systemBars())
        FullScreenDisposable(bars)
    }
    // Keyed on the controller, so the disposal runs for the controller that was shown, when the
    // screen leaves and also when another controller takes its place.
    DisposableEffect(controller) { SessionStopRecording(controller) }

    // FilesScreen comes after the session content, so it is drawn over it; the dialogs sit outside
    // the box, above both.
    Box(Modifier.fillMaxSize()) {
        // Any kind other than "terminal" gets the desktop screen, though only "desktop" turns the
        // phone sideways.
        if (controller.kind == "terminal") TerminalScreen(model, controller)
        else DesktopScreen(model, controller)
        FilesScreen(controller)
    }
    SessionDialogs(model, controller)
}

/** The remote picture with its pointer, drawing and menu, and the remote keyboard below it. */
@Composable
private fun DesktopScreen(model: AppModel, c: SessionController) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // A new display size starts a new view, unzoomed.
    val view = remember(c, c.screenWidth, c.screenHeight) { Viewport() }
    // These keys match the pointerInput keys below, so a change of mouse mode restarts the gesture
    // handler with the new input object.
    val input = remember(c, view, model.mouseMode, haptic) {
        SessionPointerInput(c, view, model.mouseMode, haptic)
    }
    // Set by the AndroidView factory; until it runs, the Screenshot entry does nothing.
    var surface by remember { mutableStateOf<SurfaceView?>(null) }
    var keyboard by remember { mutableStateOf(false) }
    var drawMenu by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // weight(1f) gives the picture whatever height the keyboard leaves. clipToBounds stops a
        // zoomed picture from drawing over the keyboard.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
            val density = LocalDensity.current
            // Written on every composition of this scope, so a smaller maxHeight, for example when
            // the keyboard opens, fits the picture again.
            view.box = with(density) { Size(maxWidth.toPx(), maxHeight.toPx()) }
            view.fitted = fitPicture(view.box, c.screenWidth, c.screenHeight)
            AndroidView(
                factory = {
                    SurfaceView(it).apply { holder.addCallback(SessionSurfaceCallback(c)) }.also { v -> surface = v }
                },
                modifier = Modifier.layout { measurable, constraints ->
                    // Zoom and pan are read here, so they move the picture without recomposing.
                    val size = view.size
                    // Measured at the zoomed size, at least 1 px each way; the layout below still
                    // takes the whole box.
                    val placeable = measurable.measure(
                        Constraints.fixed(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1)),
                    )
                    // Parts of the picture placed outside the box by panning are cut off by
                    // clipToBounds.
                    layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(view.topLeft.round()) }
                },
            )
            // Later children are drawn on top and get touches first, so the menu and notice catch
            // taps before the input layer does.
            DrawingLayer(c, view, Modifier.fillMaxSize())
            if (model.touchPointer) {
                Canvas(Modifier.fillMaxSize()) {
                    // The pointer is a fraction of the picture: (0.5, 0.25) on a 1600 x 900
                    // picture at topLeft (100, 0) lands at (900, 225).
                    val at = view.topLeft + Offset(view.pointer.x * view.size.width, view.pointer.y * view.size.height)
                    // A white dot with a 1.5 dp black ring, so it stays visible on light and dark
                    // pictures.
                    drawCircle(Color.White, 6.dp.toPx(), at)
                    drawCircle(Color.Black, 6.dp.toPx(), at, style = Stroke(1.5.dp.toPx()))
                }
            }
            // While drawing, DrawingInput takes the place of the pointer layer, so touches draw
            // instead of moving the remote pointer.
            if (c.drawing) {
                DrawingInput(c, view, Modifier.fillMaxSize())
                DrawingStrip(c, Modifier.align(Alignment.TopCenter).padding(8.dp))
            } else {
                Box(Modifier.fillMaxSize().pointerInput(c, view, model.mouseMode, block = input))
            }
            if (c.recordingSince != null) {
                Text(tr("● REC"), Modifier.align(Alignment.TopStart).padding(8.dp), color = Mint.danger)
            }
            StatusOverlay(model, c)
            NoticeBar(c, Modifier.align(Alignment.BottomCenter))

            MenuButton(model) { close ->
                MenuEntry(tr("Keyboard"), close) { keyboard = true }
                if (c.displays > 1) MenuEntry(tr("Next display"), close) { c.nextDisplay() }
                MenuEntry(tr(if (c.sound) "Sound off" else "Sound on"), close) { c.toggleSound() }
                // Null hides the entry. When it is true, remaps are being skipped, so the entry
                // offers to use them again.
                c.keyRemaps?.let { skip ->
                    MenuEntry(tr(if (skip) "Use key remaps" else "Skip key remaps"), close) { c.toggleKeyRemaps() }
                }
                MenuEntry(tr("Send clipboard"), close) {
                    // A false result means there was nothing to send, and the user is told.
                    if (!c.sendClipboard()) toast(context, tr("The clipboard is empty"))
                }
                if (c.level == "view") MenuEntry(tr("Request control"), close) { c.askControl() }
                MenuEntry(tr("Ctrl+Alt+Del"), close) { c.session.ctrlAltDel() }
                MenuEntry(tr("Screenshot"), close) {
                    // The message is built on Main. On failure, the exception's message is shown,
                    // or its text when it has none.
                    surface?.let { v ->
                        scope.launch(Dispatchers.Main) {
                            val message = try {
                                "Saved to Downloads: " + saveScreenshot(context, v, c.screenWidth, c.screenHeight, c.hostName)
                            } catch (e: Exception) {
                                e.message ?: e.toString()
                            }
                            toast(context, message)
                        }
                    }
                }
                if (c.recordingSince == null) MenuEntry(tr("Record"), close) { c.startRecording() }
                else MenuEntry(tr("Stop recording"), close) { c.stopRecording(lastPicture = true) }
                MenuEntry(tr("Files"), close) { c.files.show() }
                // Opens a separate dropdown, anchored further down at the menu button's height.
                if (c.canDraw) MenuEntry(tr("Draw"), close) { drawMenu = true }
                HorizontalDivider()
                // The label names the current mode: mouseMode true is trackpad.
                MenuEntry(tr(if (model.mouseMode) "Pointer: trackpad" else "Pointer: direct"), close) {
                    model.mouseMode = !model.mouseMode
                }
                MenuEntry(tr(if (model.touchPointer) "Hide touch pointer" else "Show touch pointer"), close) {
                    model.touchPointer = !model.touchPointer
                }
                MoveMenuItem(model, close)
                MenuEntry(tr("Disconnect"), close) { model.endSession() }
            }
            // Uses the same menuOffset as MenuButton, so the drawing menu opens where the menu
            // button is.
            Box(Modifier.align(Alignment.TopEnd).offset(y = menuOffset(model, maxHeight.value).dp)) {
                DropdownMenu(drawMenu, onDismissRequest = { drawMenu = false }) {
                    DrawMenuItems(c) { drawMenu = false }
                }
            }
            DrawTextDialog(c)
        }
        // The keyboard sits below the picture in the column, so opening it shrinks the picture's
        // box by 220 dp.
        if (keyboard) {
            RemoteKeyboard(c.session, onHide = { keyboard = false }, Modifier.fillMaxWidth().height(220.dp))
        }
    }
}

/** The frame's size at 1x: the remote screen's shape, as large as fits in [box]. */
internal fun fitPicture(box: Size, width: Int, height: Int): Size {
    // Before the remote size is known, the frame fills the whole box.
    if (width <= 0 || height <= 0) return box
    // For example, a 1920 x 1080 screen in a 2400 x 1000 box gives scales of 1.25 and about 0.926.
    // The smaller wins, for a frame of about 1778 x 1000.
    val scale = min(box.width / width, box.height / height)
    return Size(width * scale, height * scale)
}

/** The menu button's distance from the top, in dp: [AppModel.menuShift] of the free height. */
private fun menuOffset(model: AppModel, height: Float): Float =
    (height - MENU_BUTTON_HEIGHT).coerceAtLeast(0f) * model.menuShift

/**
 * In dp, taken off the free height so the button never goes below the bottom. For example, a 400
 * dp box with menuShift 0.5 puts it at (400 - 44) x 0.5 = 178 dp.
 */
private const val MENU_BUTTON_HEIGHT = 44f

/** The session menu's button at the top right, moved down by the menu offset setting. */
@Composable
internal fun BoxWithConstraintsScope.MenuButton(
    model: AppModel,
    items: @Composable ColumnScope.(close: () -> Unit) -> Unit,
) {
    // Each button keeps its own open state; closing happens through the lambda handed to items.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.align(Alignment.TopEnd).offset(y = menuOffset(model, maxHeight.value).dp).padding(8.dp)) {
        Text(
            tr("Menu"),
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Mint.toolbarButton)
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = Tweaks.sp("menuButton"),
        )
        // Each entry gets a close lambda that sets open to false.
        DropdownMenu(open, onDismissRequest = { open = false }) { items { open = false } }
    }
}

/**
 * The menu is closed before the action runs, so it is put away even if the action throws.
 */
@Composable
internal fun MenuEntry(label: String, close: () -> Unit, action: () -> Unit) {
    DropdownMenuItem(text = { Text(label) }, onClick = { close(); action() })
}

/** Steps the menu button down a quarter of the free height at a time, then back to the top. */
@Composable
internal fun MoveMenuItem(model: AppModel, close: () -> Unit) =
    MenuEntry(tr("Move menu button"), close) {
        // The steps are 0, 0.25, 0.5, 0.75, 1, then back to 0. The cap keeps a value like 0.9, set
        // elsewhere, from stepping past 1.
        model.menuShift = if (model.menuShift >= 1f) 0f else (model.menuShift + 0.25f).coerceAtMost(1f)
    }

/** The session's status with a way out, while it connects. */
@Composable
internal fun BoxWithConstraintsScope.StatusOverlay(model: AppModel, c: SessionController) {
    // Once the session has ended, SessionDialogs shows the end dialog instead of this overlay.
    if (c.connected || c.ended) return
    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(c.status, color = Color.White)
        TextButton(onClick = { model.endSession() }, content = Labels.stopConnectingLabel)
    }
}

/** The latest notice; tapping it puts it away. */
@Composable
internal fun NoticeBar(c: SessionController, modifier: Modifier = Modifier) {
    val notice = c.notice ?: return
    // Tapping clears the notice. The outer padding leaves a margin outside the rounded background,
    // and the inner padding is space inside it.
    Text(
        notice,
        modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xCC17332A))
            .clickable { c.notice = null }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = Color.White,
    )
}

/** A peer's control request, the password prompt and the end of the session. */
@Composable
private fun SessionDialogs(model: AppModel, c: SessionController) {
    // The request's first value is not used. An empty onDismissRequest means only a button closes
    // the dialog.
    c.controlQuestion?.let { (_, peer) ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { c.answerControl(true) }, content = Labels.handOverLabel) },
            dismissButton = { TextButton(onClick = { c.answerControl(false) }, content = Labels.keepControlLabel) },
            title = Labels.handOverTitle,
            text = { Text("$peer asks to control ${c.hostName}.") },
        )
    }
    // The password prompt wins over the end dialog. remember(c) starts with an empty field for
    // each new controller, and Connect stays disabled until something is typed.
    if (c.needPassword) {
        var password by remember(c) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = { model.retryWithPassword(password) },
                    enabled = password.isNotEmpty(),
                    content = Labels.passwordConnectLabel,
                )
            },
            dismissButton = { TextButton(onClick = { model.endSession() }, content = Labels.passwordCancelLabel) },
            title = { Text(c.hostName) },
            text = {
                OutlinedTextField(
                    password,
                    { password = it },
                    label = Labels.hostPasswordLabel,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            },
        )
    } else if (c.ended) {
        // With no closing reason, text is null and the dialog has no body.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { model.endSession() }, content = Labels.closeLabel) },
            title = Labels.sessionEndedTitle,
            text = c.closed?.let { reason -> { Text(reason) } },
        )
    }
}

/**
 * Long toasts, because screenshot results carry a file name or an error.
 */
private fun toast(context: android.content.Context, text: String) =
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
