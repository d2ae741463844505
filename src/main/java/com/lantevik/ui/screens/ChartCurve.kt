package com.lantevik.ui.screens

import com.lantevik.pk.LevelPoint

// ─── PK curve geometry ───────────────────────────────────────────────────────
internal data class ChartCurve(
    val model: String,
    val points: List<LevelPoint>,
    /** Optional band of curves drawn around the central one (ESE only). Each inner
     *  list is one run's curve, sampled over the same start/end/step as [points].
     *  Empty when the cloud is off or for the other models. */
    val cloud: List<List<LevelPoint>> = emptyList()
)
