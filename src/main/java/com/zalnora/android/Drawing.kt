/*
 * Renders drawing marks and captures drawing gestures for a session's active display. DrawingInput
 * turns taps and drags into normalized points and hands them to SessionController through
 * drawStroke, eraseAt and typingAt. DrawingLayer paints the controller's marks back through
 * drawMark, keeping only those tagged with the current display. DrawMenuItems stores the tool id,
 * the packed RGBA color and the height-relative width on the controller, and the gesture, paint
 * and strip code reads them from there. A tap with the text or sticky tool sets typingAt, which
 * shows DrawTextDialog; confirming calls placeText, and clearing typingAt closes the dialog.
 */
package com.zalnora.android

import android.graphics.Paint
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import uniffi.hv_mobile.DrawnMark

/** The drawing tools as (id, icon, label). */
val DRAW_TOOLS = listOf(
    Triple("pen", "✏", "Pen"),
    Triple("highlighter", "🖊", "Highlighter"),
    Triple("area", "🟨", "Area highlighter"),
    Triple("line", "—", "Line"),
    Triple("arrow", "➡", "Arrow"),
    Triple("rectangle", "⬜", "Rectangle"),
    Triple("ellipse", "⭕", "Ellipse"),
    Triple("triangle", "🔺", "Triangle"),
    Triple("text", "T", "Text"),
    Triple("eraser", "✖", "Eraser"),
)
/**
 * Colors are packed as 0xRRGGBBAA and decoded by drawColor; the 16 entries are laid out by
 * DrawMenuItems in two rows of 8.
 */
val DRAW_COLORS = listOf(
    0xE53935FFu, 0xFB8C00FFu, 0xFDD835FFu, 0x7CB342FFu, 0x3EB88AFFu,
    0x00ACC1FFu, 0x1E88E5FFu, 0x3949ABFFu, 0x8E24AAFFu, 0xD81B60FFu,
    0xF48FB1FFu, 0x6D4C41FFu, 0x212121FFu, 0x757575FFu, 0xBDBDBDFFu, 0xFFFFFFFFu,
)
/**
 * Widths are fractions of viewport height: drawMark multiplies them by size.height, so Regular on
 * a 1000 px tall viewport is 4 px.
 */
val DRAW_SIZES = listOf(0.002f to "Thin", 0.004f to "Regular", 0.008f to "Thick")

/**
 * The top byte is red and the lowest byte is alpha; 0xE53935FFu gives red 229, green 57, blue 53
 * and alpha 255, as 0–255 components.
 */
fun drawColor(rgba: UInt): Color = Color(
    (rgba shr 24 and 0xFFu).toInt(), (rgba shr 16 and 0xFFu).toInt(),
    (rgba shr 8 and 0xFFu).toInt(), (rgba and 0xFFu).toInt(),
)

/** Point list for a shape tool dragged from a to b. */
fun shapePoints(tool: String, a: Offset, b: Offset): List<Float> = when (tool) {
    "triangle" -> listOf(a.x, b.y, (a.x + b.x) / 2, a.y, b.x, b.y)
    else -> listOf(a.x, a.y, b.x, b.y)
}

/** Paints the active display's marks. */
@Composable
fun DrawingLayer(s: SessionController, view: Viewport, modifier: Modifier = Modifier) {
    val marks = s.marks
    Canvas(modifier) {
        val tl = view.topLeft
        val size = view.size
        // A zero-sized viewport has nothing to map onto, so the whole layer is skipped.
        if (size.width <= 0 || size.height <= 0) return@Canvas
        // Maps normalized mark coordinates onto the viewport.
        val p = DrawingLayerOffset(tl.packedValue, size.packedValue)
        for (m in marks) {
            // Marks for every display share one list; only the active display's marks are painted,
            // in list order, so later marks land on top.
            if (m.display != s.display.toUInt()) continue
            drawMark(m, size, p)
        }
    }
}

private fun DrawScope.drawMark(
    m: DrawnMark,
    size: Size,
    p: (Float, Float) -> Offset
) {
    val color = drawColor(m.color)
    // Width is a fraction of viewport height, floored at 1 px so the thinnest setting stays
    // visible.
    val width = max(1f, m.width * size.height)
    // The flat x,y list is paired up, and a trailing odd value is dropped, so [0.1, 0.2, 0.3]
    // yields one point; a mark with no full pair draws nothing.
    val pts = m.points.chunked(2).filter { it.size == 2 }.map { p(it[0], it[1]) }
    if (pts.isEmpty()) return

    when (m.tool) {
        "highlighter" -> drawPolyline(pts, color.copy(alpha = 0.35f), width)

        "sticky" -> {
            // The note is a square whose side is 16% of viewport height, with its top-left corner
            // at the first point; the shadow is offset by 2 px right and 3 px down.
            val side = size.height * 0.16f
            drawRect(Color.Black.copy(alpha = 0.25f), pts[0] + Offset(2f, 3f), Size(side, side))
            // The fill blends 60% white with 40% of the mark color, so pure red (1, 0, 0) becomes
            // a pink of (1, 0.6, 0.6).
            drawRect(
                Color(0.6f + color.red * 0.4f, 0.6f + color.green * 0.4f, 0.6f + color.blue * 0.4f),
                pts[0],
                Size(side, side),
            )
            // A header band in the full mark color covers the top 8% of the note.
            drawRect(color, pts[0], Size(side, side * 0.08f))
            val paint = Paint().apply {
                this.color = android.graphics.Color.BLACK
                // Text size is one ninth of the side with an 8 px minimum; at most seven lines are
                // drawn, unwrapped, each baseline one text size below the last, starting 12% down
                // the note.
                textSize = max(side / 9f, 8f)
                isAntiAlias = true
            }
            m.text.lines().take(7).forEachIndexed { i, line ->
                drawContext.canvas.nativeCanvas.drawText(
                    line, pts[0].x + 6f,
                    pts[0].y + side * 0.12f + paint.textSize * (i + 1), paint
                )
            }
        }

        "text" -> {
            // Font size comes from stroke width times 7, clamped to 1.5%–8% of height: Regular
            // 0.004 gives 0.028, which is 28 px on a 1000 px viewport.
            val fontPx = ((m.width * 7f).coerceIn(0.015f, 0.08f)) * size.height
            val paint = Paint().apply {
                this.color = color.toArgb()
                textSize = max(fontPx, 8f)
                isAntiAlias = true
                setShadowLayer(2f, 1f, 1f, android.graphics.Color.argb(140, 0, 0, 0))
            }
            // The first baseline sits one text size below the point, so the point acts as the
            // top-left of the text block.
            m.text.lines().forEachIndexed { i, line ->
                drawContext.canvas.nativeCanvas.drawText(
                    line,
                    pts[0].x,
                    pts[0].y + paint.textSize * (i + 1),
                    paint,
                )
            }
        }

        "area" -> if (pts.size >= 2) {
            // The two corners may come in any order; min and abs normalize them, so a drag up and
            // to the left still gives a positive size.
            drawRect(
                color.copy(alpha = 0.35f),
                Offset(min(pts[0].x, pts[1].x), min(pts[0].y, pts[1].y)),
                Size(abs(pts[1].x - pts[0].x), abs(pts[1].y - pts[0].y)),
            )
        }

        "arrow" -> if (pts.size >= 2) {
            val a = pts[0]
            val b = pts[1]
            // The head is at least 4× the stroke width or 10 dp, whichever is larger, but at most
            // half the arrow length; at density 3, 10 dp is 30 px, and a 40 px arrow caps the head
            // at 20 px.
            val head = min(max(4 * width, 10.dp.toPx()), (b - a).getDistance() * 0.5f)
            val angle = atan2(b.y - a.y, b.x - a.x)
            val tip = Offset(b.x - cos(angle) * head, b.y - sin(angle) * head)
            // The shaft stops at the head's base, so its round cap does not poke past the triangle
            // tip.
            drawLine(color, a, tip, width, StrokeCap.Round)
            // This is the unit perpendicular scaled to 55% of the head length, so the head's base
            // is 1.1× as wide as the head is long.
            val side = Offset(-sin(angle), cos(angle)) * (head * 0.55f)
            val path = Path().apply {
                moveTo(b.x, b.y)
                lineTo(tip.x + side.x, tip.y + side.y)
                lineTo(tip.x - side.x, tip.y - side.y)
                close()
            }
            drawPath(path, color)
        }

        else -> drawPolyline(pts, color, width)
    }
}

private fun DrawScope.drawPolyline(pts: List<Offset>, color: Color, width: Float) {
    // A single point has no segment to stroke, so it is drawn as a dot with the stroke's diameter.
    if (pts.size == 1) {
        drawCircle(color, radius = width / 2, center = pts[0])
        return
    }
    val path = Path().apply {
        moveTo(pts[0].x, pts[0].y)
        pts.drop(1).forEach { lineTo(it.x, it.y) }
    }
    drawPath(
        path,
        color,
        style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/** The drawing-mode gesture layer. */
@Composable
fun DrawingInput(s: SessionController, view: Viewport, modifier: Modifier = Modifier) {
    val tool = s.drawTool
    // Both pointerInput blocks are keyed on the tool, so choosing another tool restarts the
    // detectors and resets the drag state declared below.
    Box(
        modifier
            .pointerInput(s, tool) {
                // Taps matter only for text and sticky placement; setting typingAt to the tapped
                // remote position is what opens DrawTextDialog.
                detectTapGestures { at ->
                    if (s.drawTool == "text" || s.drawTool == "sticky") {
                        s.typingAt = view.remote(at)
                    }
                }
            }
            .pointerInput(s, tool) {
                // A strokeId of 0 asks drawStroke for a new stroke; its return value is reused so
                // later flushes of the same drag update that stroke.
                var strokeId = 0uL
                var last = 0L
                val pts = mutableListOf<Float>()
                var start = Offset.Zero
                fun flush(done: Boolean) {
                    // Each flush sends the whole point list gathered so far, not just the points
                    // added since the previous flush.
                    strokeId = s.drawStroke(strokeId, pts, done)
                    last = SystemClock.elapsedRealtime()
                }
                detectDragGestures(
                    onDragStart = { d ->
                        val normal = view.remote(d)
                        start = normal
                        strokeId = 0uL
                        pts.clear()
                        pts.addAll(listOf(normal.x, normal.y))
                        if (s.drawTool == "eraser") s.eraseAt(normal)
                    },
                    onDrag = { change, _ ->
                        val normal = view.remote(change.position)
                        when (s.drawTool) {
                            "eraser" -> s.eraseAt(normal)
                            "pen", "highlighter" -> {
                                pts.addAll(listOf(normal.x, normal.y))
                                // Interim updates are throttled to at most one per 60 ms, with
                                // points piling up in between; because last starts at 0, the first
                                // move event flushes at once.
                                if (SystemClock.elapsedRealtime() - last > 60) flush(false)
                            }

                            "sticky", "text" -> Unit
                            else -> {
                                // Shape tools rebuild the list on every move from the drag start
                                // to the current position, so the preview follows the finger.
                                pts.clear()
                                pts.addAll(shapePoints(s.drawTool, start, normal))
                                if (SystemClock.elapsedRealtime() - last > 60) flush(false)
                            }
                        }
                    },
                    onDragEnd = {
                        if (s.drawTool != "eraser" && s.drawTool != "sticky" && s.drawTool != "text" &&
                            pts.size >= 4
                        ) {
                            flush(true)
                        }
                    },
                )
            }
    )
}

/** The drawing toolbar's dropdown: tools, colors and sizes. */
@Composable
fun DrawMenuItems(s: SessionController, close: () -> Unit) {
    // The active tool's row gets the mint background; picking a tool also closes the menu.
    DRAW_TOOLS.forEach { (id, icon, label) ->
        DropdownMenuItem(
            text = { Text("$icon  ${tr(label)}") },
            onClick = { s.chooseTool(id); close() },
            modifier = if (s.drawTool == id) Modifier.background(Mint.mint100) else Modifier,
        )
    }
    HorizontalDivider()
    for (chunk in DRAW_COLORS.chunked(8)) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The selected color, matched by its packed UInt, gets a thicker mint border.
            chunk.forEach { c ->
                Box(
                    Modifier
                        .size(24.dp)
                        .background(drawColor(c), CircleShape)
                        .border(
                            if (s.drawColor == c) 3.dp else 1.dp,
                            if (s.drawColor == c) Mint.mint500 else Color.Gray,
                            CircleShape,
                        )
                        .clickable { s.drawColor = c }
                )
            }
        }
    }
    Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Exact float equality holds here because drawSize is assigned straight from this list.
        DRAW_SIZES.forEach { (value, label) ->
            TextButton(onClick = { s.drawSize = value }) {
                Text(
                    tr(label),
                    color = if (s.drawSize == value) Mint.mint600 else Color.Gray
                )
            }
        }
    }
    Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(s.smartShapes, onCheckedChange = { s.smartShapes = it })
        Text(tr("Smart shapes"))
    }
    HorizontalDivider()
    // Each of the three actions calls the controller first and then closes the menu.
    DropdownMenuItem(text = { undoMenuLabel() }, onClick = { s.undoDrawing(); close() })
    DropdownMenuItem(
        text = { clearMyDrawingLabel() },
        onClick = { s.clearMyDrawing(); close() })
    DropdownMenuItem(
        text = { clearDrawingLabel() },
        onClick = { s.clearDrawing(); close() })
}

/** Text placement / sticky note editor. */
@Composable
fun DrawTextDialog(s: SessionController) {
    // The dialog exists only while typingAt is set; clearing it on any button or on dismiss
    // removes the dialog.
    val at = s.typingAt ?: return
    // The text is remembered per position, so tapping a new spot starts with an empty field.
    val text = remember(at) { mutableStateOf("") }
    val sticky = s.drawTool == "sticky"
    AlertDialog(
        onDismissRequest = { s.typingAt = null },
        confirmButton = {
            TextButton(onClick = {
                s.placeText(at, text.value.trim())
                s.typingAt = null
            }) { DrawTextConfirm() }
        },
        dismissButton = {
            TextButton(onClick = { s.typingAt = null }) { DrawTextCancel() }
        },
        title = { Text(tr(if (sticky) "Sticky note" else "Text")) },
        text = {
            OutlinedTextField(
                value = text.value, onValueChange = { text.value = it },
                minLines = if (sticky) 3 else 1,
            )
        },
    )
}

/** The draw-mode strip shown over the canvas: shows the current tool and color; tap it to stop drawing. */
@Composable
fun DrawingStrip(s: SessionController, modifier: Modifier = Modifier) {
    // A tool id missing from DRAW_TOOLS, such as "sticky", is shown as the first entry, Pen.
    val tool = DRAW_TOOLS.firstOrNull { it.first == s.drawTool } ?: DRAW_TOOLS[0]
    // The whole strip is the stop button: any tap on it calls switchDrawing(false).
    Row(
        modifier
            .background(Color(0xCC17332A), CircleShape)
            .clickable { s.switchDrawing(false) }
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .background(drawColor(s.drawColor), CircleShape)
        )
        Text(
            "  ${tool.second} ${tr(tool.third)} · ${tr("tap here to stop drawing")}",
            color = Color.White,
            fontSize = 12.sp
        )
    }
}
