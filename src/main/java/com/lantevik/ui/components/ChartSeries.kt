package com.lantevik.ui.components

import com.lantevik.pk.LevelPoint

/**
 * Chart payload: the level points together with how they are drawn.
 *
 * @property points primary curve.
 * @property e2Style style for E₂.
 * @property tStyle optional style for T (null hides it).
 * @property showExtrema whether to mark local minima/maxima.
 * @property cloud optional additional curves; null when there are none.
 */
data class ChartSeries(
    val points: List<LevelPoint>,
    val e2Style: CurveStyle,
    val tStyle: CurveStyle? = null,
    val showExtrema: Boolean = true,
    val cloud: List<List<LevelPoint>>? = null,
)
