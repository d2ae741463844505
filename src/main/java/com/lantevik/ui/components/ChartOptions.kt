package com.lantevik.ui.components

/**
 * Display switches of [CurveChart].
 *
 * @property showT draw the T curves and T lab points.
 * @property showLabs draw the lab points.
 * @property showExtrema mark local minima/maxima.
 * @property nowMs instant of the "now" line.
 */
data class ChartOptions(
    val showT: Boolean,
    val showLabs: Boolean,
    val showExtrema: Boolean = false,
    val nowMs: Long = System.currentTimeMillis(),
)
