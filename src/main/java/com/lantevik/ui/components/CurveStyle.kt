package com.lantevik.ui.components

import androidx.compose.ui.graphics.Color

/** A concentration-curve stroke: a colour plus whether it's drawn dashed. */
data class CurveStyle(val color: Color, val dashed: Boolean = false)
