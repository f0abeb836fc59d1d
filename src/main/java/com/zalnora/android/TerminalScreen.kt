/*
 * Renders a terminal session in Compose. The session's latest TermScreen becomes styled monospace
 * text with a drawn cursor, the area's size in cells is sent to the host, and vertical drags
 * scroll the host's history. TerminalScreen puts the text above one of two things: a close bar
 * once the shell has ended, or otherwise a notice bar, key chips and an optional keyboard panel. A
 * status overlay and a menu sit on top of it all. Taps on the text, the ⌨ chip, the panel's close
 * action and the menu all change one keyboard flag. Because the text takes the leftover height,
 * showing the panel lowers the row count and sends a resize.
 */
package com.zalnora.android

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uniffi.hv_mobile.TermScreen

private val TERM_BACKGROUND = Color.Black
/**
 * Packed with full alpha; the cursor reuses this colour at 60% alpha.
 */
private val TERM_FOREGROUND = Color(0xFFD8E6DF)

/** A terminal session: the shell's screen, key chips and the on-screen keyboard. */
@Composable
internal fun TerminalScreen(model: AppModel, c: SessionController) {
    // Remembered per controller, so a different session gets its own TerminalKeys.
    val keys = remember(c) { TerminalKeys(c) }
    var keyboard by remember { mutableStateOf(true) }
    BoxWithConstraints(Modifier.fillMaxSize().background(TERM_BACKGROUND)) {
        Column(Modifier.fillMaxSize()) {
            // The weight gives the text whatever height the bars below leave, so toggling the
            // keyboard changes the row count and resends the size.
            TerminalText(model, c, Modifier.weight(1f).fillMaxWidth()) { keyboard = true }
            // Once the shell has ended, the chips and keyboard are dropped even if the keyboard
            // flag is still set.
            if (c.shellEnded) {
                // Nothing left to type into: say so, with the way out.
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The controller's notice, when there is one, replaces the generic message.
                    Text(c.notice ?: tr("The shell ended"), Modifier.weight(1f), color = Color.White)
                    TextButton(onClick = { model.endSession() }) { Text(tr("Close")) }
                }
            } else {
                NoticeBar(c)
                KeyChips(keys) { keyboard = !keyboard }
                if (keyboard) {
                    KeyboardPanel(keys, { keyboard = false }, Modifier.fillMaxWidth().height(220.dp), winKey = false)
                }
            }
        }
        // Declared after the column, so they draw over the terminal.
        StatusOverlay(model, c)
        MenuButton(model) { close ->
            MenuEntry(tr(if (keyboard) "Hide keyboard" else "Keyboard"), close) { keyboard = !keyboard }
            // Steps of 2 sp kept within 8..32. A new size gives a new style, so the cell is
            // measured again and the cols and rows are recomputed.
            MenuEntry(tr("Larger text"), close) { model.terminalFontSize = (model.terminalFontSize + 2f).coerceAtMost(32f) }
            MenuEntry(tr("Smaller text"), close) { model.terminalFontSize = (model.terminalFontSize - 2f).coerceAtLeast(8f) }
            MoveMenuItem(model, close)
            MenuEntry(tr("Disconnect"), close) { model.endSession() }
        }
    }
}

/**
 * The screen in monospace at [AppModel.terminalFontSize], sized to as many cells as fit, which the
 * shell is told. A vertical drag scrolls its history a line per cell height; a tap brings the
 * keyboard back.
 */
@Composable
private fun TerminalText(model: AppModel, c: SessionController, modifier: Modifier, onTap: () -> Unit) {
    val size = model.terminalFontSize
    // The line height is 1.2 times the font size, and the measured cell height includes it.
    val style = TextStyle(
        color = TERM_FOREGROUND,
        fontFamily = FontFamily.Monospace,
        fontSize = size.sp,
        lineHeight = (size * 1.2f).sp,
    )
    val measurer = rememberTextMeasurer()
    // One cell: the advance of a character and the height of a line, averaged over ten of each.
    val cell = remember(style) {
        // The measured size is in whole pixels, so measuring a 10×10 block and dividing keeps a
        // tenth of a pixel. For example, a block 216 px wide gives a 21.6 px cell, where a single
        // M would round to 21 or 22.
        val ten = measurer.measure("MMMMMMMMMM\n".repeat(9) + "MMMMMMMMMM", style).size
        Size(ten.width / 10f, ten.height / 10f)
    }
    // Read once per composition; null gives empty text and no cursor.
    val screen = c.terminal
    BoxWithConstraints(
        modifier
            .clipToBounds()
            .padding(4.dp)
            .pointerInput(c, cell) {
                // Carries the part of a drag smaller than a line from one event to the next, so
                // slow drags still scroll. The block restarts when the cell changes, so it always
                // divides by the current height.
                var dragged = 0f
                detectVerticalDragGestures(onDragStart = { dragged = 0f }) { _, dy ->
                    dragged += dy
                    // Dragging down brings older lines into view.
                    val lines = (dragged / cell.height).toInt()
                    if (lines != 0 && !c.ended) {
                        // Only whole lines are taken off, so the remainder counts toward the next
                        // line.
                        dragged -= lines * cell.height
                        c.session.terminalScroll(lines)
                        // Re-reads the screen after the history has moved.
                        c.refreshTerminal()
                    }
                }
            }
            .pointerInput(Unit) { detectTapGestures { onTap() } },
    ) {
        // Constraints are pixels inside the padding; for example, 1072 px / 21.6 px gives 49
        // columns. The range keeps at least one cell and fits UShort for the resize call.
        val cols = (constraints.maxWidth / cell.width).toInt().coerceIn(1, 65535)
        val rows = (constraints.maxHeight / cell.height).toInt().coerceIn(1, 65535)
        // The host takes the size once connected.
        LaunchedEffect(c, c.connected, cols, rows) {
            // The effect reruns when the connection state or size changes, so a size computed
            // before connecting is sent once connected. Nothing is sent after the session ends.
            if (c.connected && !c.ended) {
                c.session.terminalResize(cols.toUShort(), rows.toUShort())
                c.refreshTerminal()
            }
        }
        // No wrapping and at most rows lines keep each screen line on one text line, aligned with
        // the cursor grid.
        Text(
            termText(screen),
            Modifier.drawBehind {
                // The cursor is a cell-sized block drawn behind the glyphs; for example, column 5,
                // row 2 with a 21.6×24 cell sits at (108, 48).
                if (screen != null && screen.cursorVisible) {
                    drawRect(
                        TERM_FOREGROUND.copy(alpha = 0.6f),
                        Offset(screen.cursorCol.toInt() * cell.width, screen.cursorRow.toInt() * cell.height),
                        cell,
                    )
                }
            },
            style = style,
            softWrap = false,
            maxLines = rows,
        )
    }
}

/** The screen's lines with their runs' colours (packed 0xRRGGBB), bold and underline. */
internal fun termText(screen: TermScreen?): AnnotatedString = buildAnnotatedString {
    // A null screen yields empty text; lines are joined by newlines, with none after the last.
    screen?.lines?.forEachIndexed { i, line ->
        if (i > 0) append('\n')
        for (run in line.runs) {
            // Runs carry RGB only, so OR-ing in 0xFF000000 makes them opaque; for example,
            // 0x00FF00 becomes opaque green. Bold and underline stay null when off, so the base
            // style applies.
            val style = SpanStyle(
                color = Color(0xFF000000.toInt() or run.fg.toInt()),
                background = Color(0xFF000000.toInt() or run.bg.toInt()),
                fontWeight = if (run.bold) FontWeight.Bold else null,
                textDecoration = if (run.underline) TextDecoration.Underline else null,
            )
            withStyle(style) { append(run.text) }
        }
    }
}

/** One-tap keys a phone keyboard lacks, and the keyboard's own switch. */
@Composable
private fun KeyChips(keys: KeySink, onKeyboard: () -> Unit) {
    // Scrolls sideways, so chips that don't fit the width can still be reached.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Chip("⌨") { onKeyboard() }
        Chip("Esc") { keys.key("Escape", false, false, false, false) }
        Chip("Tab") { keys.key("Tab", false, false, false, false) }
        // Ctrl+C is sent as the text c with the first flag set, not as a named key.
        Chip("Ctrl+C") { keys.text("c", true, false, false) }
        Chip("Ctrl+D") { keys.text("d", true, false, false) }
        // Only the arrow chips pass repeat = true on to keyPress.
        Chip("↑", repeat = true) { keys.key("ArrowUp", false, false, false, false) }
        Chip("↓", repeat = true) { keys.key("ArrowDown", false, false, false, false) }
        Chip("←", repeat = true) { keys.key("ArrowLeft", false, false, false, false) }
        Chip("→", repeat = true) { keys.key("ArrowRight", false, false, false, false) }
    }
}

/**
 * A rounded chip whose gesture handling is all in keyPress.
 */
@Composable
private fun Chip(label: String, repeat: Boolean = false, onPress: () -> Unit) {
    // The gesture loop is keyed only on repeat, so it reads the latest onPress through this state
    // instead of restarting on each recomposition.
    val press = rememberUpdatedState(onPress)
    val haptic = LocalHapticFeedback.current
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Mint.forest800)
            .pointerInput(repeat) { awaitEachGesture { keyPress(haptic, repeat, press) } }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = Tweaks.sp("keyChip"),
    )
}
