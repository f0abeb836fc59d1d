/*
 * Draws an on-screen keyboard in Compose and forwards each press to a KeySink; RemoteKeyboard
 * builds a DesktopKeys sink from the session once per session. KeyboardPanel holds the current
 * page and the latched Ctrl/Alt/Win/Shift flags. Character keys go through its local text()
 * helper, and named keys such as Escape or F5 go through key(); both pass the current flags and
 * then clear them. KeyRow splits the panel height equally among rows, and Key turns a finger-down
 * into a haptic tick plus one press, followed by timed repeats for keys marked repeat.
 */
package com.zalnora.android

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uniffi.hv_mobile.Session

// Auto-repeat timing for held repeat keys: first repeat after the delay, then one per interval.
internal const val REPEAT_DELAY_MS = 400L
/**
 * A held repeat key fires at 0 ms, then at 400 ms, then every 60 ms, so a one-second hold gives
 * about 12 presses.
 */
internal const val REPEAT_EVERY_MS = 60L

/**
 * On-screen keyboard that sends key and text events to the remote desktop through [DesktopKeys].
 * Ctrl/Alt/Win/Shift latch: tap one, and the next key is sent with it held.
 */
@Composable
fun RemoteKeyboard(
    s: Session,
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
) = KeyboardPanel(remember(s) { DesktopKeys(s) }, onHide, modifier, winKey = true)

/**
 * Picks the three middle rows and part of the bottom row.
 */
private enum class Page { Letters, Symbols, Function }

/** Keyboard with letter, symbol and function pages, sending to [sink]. [winKey] shows the Win modifier key. */
@Composable
fun KeyboardPanel(sink: KeySink, onHide: () -> Unit, modifier: Modifier = Modifier, winKey: Boolean = true) {
    // This state is remembered in the composition, so it survives recomposition and starts over if
    // the panel leaves it.
    var page by remember { mutableStateOf(Page.Letters) }
    var shift by remember { mutableStateOf(false) }
    var ctrl by remember { mutableStateOf(false) }
    var alt by remember { mutableStateOf(false) }
    var win by remember { mutableStateOf(false) }

    // Latched modifiers act once: they reset after the next key is sent.
    fun done() {
        ctrl = false; alt = false; win = false; shift = false
    }

    fun text(s: String) {
        // Shift is applied here by uppercasing and is not passed on to the sink, so "a" with Shift
        // goes out as "A". Digits and punctuation pass through unchanged.
        val out = if (shift) s.uppercase() else s
        sink.text(out, ctrl, alt, win)
        done()
    }

    // Keys sent with keepModifiers keep the modifiers latched.
    fun key(name: String, keepModifiers: Boolean = false) {
        // Unlike text(), Shift goes to the sink as a flag and the key name stays as it is.
        sink.key(name, ctrl, alt, win, shift)
        // Repeating keys (arrows, Backspace, Del, PgUp, PgDn) keep the latched modifiers, so
        // auto-repeat and later taps go out with the same Ctrl/Alt/Win/Shift.
        if (!keepModifiers) done()
    }

    Column(
        modifier
            .background(Color(0xFF0E1A16))
            .padding(3.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Esc/Tab, latching modifiers, arrows and hide.
        KeyRow {
            Key("Esc") { key("Escape") }
            Key("Tab") { key("Tab") }
            // Tapping a lit modifier again clears it without sending anything.
            Key("Ctrl", active = ctrl) { ctrl = !ctrl }
            Key("Alt", active = alt) { alt = !alt }
            // When winKey is false this key is absent, so win stays false for every send.
            if (winKey) Key("Win", active = win) { win = !win }
            Key("←", repeat = true) { key("ArrowLeft", keepModifiers = true) }
            Key("↑", repeat = true) { key("ArrowUp", keepModifiers = true) }
            Key("↓", repeat = true) { key("ArrowDown", keepModifiers = true) }
            Key("→", repeat = true) { key("ArrowRight", keepModifiers = true) }
            Key("▾", accent = true) { onHide() }
        }

        when (page) {
            Page.Letters -> {
                KeyRow {
                    // The label shows the case that will be sent, but the press passes the
                    // lowercase char and text() applies Shift.
                    for (ch in "qwertyuiop") Key(if (shift) ch.uppercase() else ch.toString()) {
                        text(ch.toString())
                    }
                }
                // 9 keys plus two 0.5 spacers make 10 weight units, matching the 10-key row above.
                KeyRow(inset = 0.5f) {
                    for (ch in "asdfghjkl") Key(if (shift) ch.uppercase() else ch.toString()) {
                        text(ch.toString())
                    }
                }
                KeyRow {
                    // The Shift toggle exists only on this page. A Shift latched here stays
                    // latched after a page switch until the next key is sent.
                    Key("⇧", weight = 1.5f, active = shift) { shift = !shift }
                    for (ch in "zxcvbnm") Key(if (shift) ch.uppercase() else ch.toString()) {
                        text(ch.toString())
                    }
                    Key("⌫", weight = 1.5f, repeat = true) {
                        key("Backspace", keepModifiers = true)
                    }
                }
            }
            Page.Symbols -> {
                KeyRow {
                    for (ch in "1234567890") Key(ch.toString()) { text(ch.toString()) }
                }
                KeyRow {
                    for (ch in "!@#$%^&*()") Key(ch.toString()) { text(ch.toString()) }
                }
                KeyRow {
                    for (ch in "-_=+[]{}\\|;:") Key(ch.toString()) { text(ch.toString()) }
                }
            }
            Page.Function -> {
                KeyRow {
                    // The label and the sent key name are the same string, F1 to F12.
                    for (n in 1..6) Key("F$n") { key("F$n") }
                }
                KeyRow {
                    for (n in 7..12) Key("F$n") { key("F$n") }
                }
                KeyRow {
                    Key("Ins") { key("Insert") }
                    Key("Del", repeat = true) { key("Delete", keepModifiers = true) }
                    Key("Home") { key("Home") }
                    Key("End") { key("End") }
                    Key("PgUp", repeat = true) { key("PageUp", keepModifiers = true) }
                    Key("PgDn", repeat = true) { key("PageDown", keepModifiers = true) }
                    Key("PrtSc") { key("PrintScreen") }
                }
            }
        }

        KeyRow {
            when (page) {
                // From both Symbols and Function this key returns to Letters.
                Page.Letters -> Key("123", weight = 1.5f, accent = true) { page = Page.Symbols }
                else -> Key("abc", weight = 1.5f, accent = true) { page = Page.Letters }
            }
            // Traced: on Letters "fn" opens Function, on Symbols it also opens Function, and on
            // Function the key reads "123" and opens Symbols.
            Key(if (page == Page.Function) "123" else "fn", weight = 1.2f, accent = true) {
                page = if (page == Page.Function) Page.Symbols else Page.Function
            }
            if (page == Page.Symbols) {
                // Symbols swaps comma, space and period for ten extra punctuation keys.
                for (ch in "'\",./?`~<>") Key(ch.toString()) { text(ch.toString()) }
            } else {
                Key(",") { text(",") }
                Key("space", weight = 4f) { text(" ") }
                Key(".") { text(".") }
            }
            if (page != Page.Letters) {
                // Letters already has Backspace in its third row, so only the other pages add one
                // here.
                Key("⌫", weight = 1.3f, repeat = true) { key("Backspace", keepModifiers = true) }
            }
            Key("⏎", weight = 1.5f, accent = true) { key("Enter") }
        }
    }
}

@Composable
private fun ColumnScope.KeyRow(inset: Float = 0f, content: @Composable RowScope.() -> Unit) {
    // weight(1f) shares the column height equally. Every page has three middle rows, so each of
    // the five rows gets a fifth.
    Row(
        Modifier.fillMaxWidth().weight(1f),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Pads both ends with spacers of weight [inset] to centre a shorter row.
        if (inset > 0f) Box(Modifier.weight(inset))
        content()
        if (inset > 0f) Box(Modifier.weight(inset))
    }
}

/** One key. It fires on finger-down with a haptic tick; `repeat` keys also auto-repeat while held. */
@Composable
private fun RowScope.Key(
    label: String,
    weight: Float = 1f,
    active: Boolean = false,
    accent: Boolean = false,
    repeat: Boolean = false,
    onPress: () -> Unit,
) {
    // Read through State so a new onPress doesn't restart the running gesture.
    val press by rememberUpdatedState(onPress)
    val haptic = LocalHapticFeedback.current
    // An active latch wins over accent styling.
    val bg = when {
        active -> Mint.mint500
        accent -> Color(0xFF1F4238)
        else -> Color(0xFF2A3B35)
    }
    Box(
        Modifier
            .weight(weight)
            .fillMaxHeight()
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .pointerInput(repeat) {
                awaitEachGesture {
                    // Consuming the down and pressing at once makes keys fire on touch, not on
                    // release.
                    awaitFirstDown().consume()
                    haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                    press()
                    if (repeat) {
                        var wait = REPEAT_DELAY_MS
                        // Still held when the wait times out: fire again at the steady rate.
                        while (withTimeoutOrNull(wait) { waitForUpOrCancellation(); true } == null) {
                            haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                            press()
                            wait = REPEAT_EVERY_MS
                        }
                    } else {
                        // Waiting for release keeps one touch to one press, because
                        // awaitEachGesture looks for a new down only after this returns.
                        waitForUpOrCancellation()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Labels longer than three characters, such as "space", "PgUp" or "PrtSc", use 12sp. "F10"
        // keeps 16sp.
        Text(label, color = Color.White, fontSize = if (label.length > 3) 12.sp else 16.sp, maxLines = 1)
    }
}
