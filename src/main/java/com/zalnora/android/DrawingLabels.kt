package com.zalnora.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The drawing menu's and text dialog's labels, each passed through [tr]. */
@Composable
fun undoMenuLabel() = Text(tr("Undo"))

@Composable
fun clearMyDrawingLabel() = Text(tr("Clear my drawing"))

@Composable
fun clearDrawingLabel() = Text(tr("Clear all drawing"))

@Composable
fun DrawTextConfirm() = Text(tr("Place"))

@Composable
fun DrawTextCancel() = Text(tr("Cancel"))
