package com.lantevik.ui.screens

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Treatment
import com.lantevik.pk.LevelPoint
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.pk.TConfig

/**
 * Computes the level curve for the last 24 hours up to now and publishes it
 * to [scope]. When an auto-calibration is available, its treatments,
 * T-config, ester scales and per-ester TK values are used in place of the
 * plain settings.
 */
internal fun buildCurveLevels(
    scope: ProduceStateScope<List<LevelPoint>>,
    effectiveAuto: State<PharmacokineticEngine.AutoCalibrated?>,
    allTreatments: State<List<Treatment>>,
    doseLogs: State<List<DoseLog>>,
    tConfigState: State<TConfig>
) {
    val nowTs = System.currentTimeMillis()
    val autoCal = effectiveAuto.value
    // Whenever a calibration exists, its treatments replace the stored list entirely.
    val treatments = autoCal?.treatments ?: allTreatments.value
    val logs = doseLogs.value
    // 24 × 3,600,000 ms = 86,400,000 ms, one day before nowTs.
    val fromTs = nowTs - 24L * 3_600_000L
    val cur = effectiveAuto.value
    // Config, ester scales and TK below all come from this one read, so they stay consistent.
    val baseT = cur?.tConfig ?: tConfigState.value
    // Assigning scope.value publishes the curve. Both bounds derive from one nowTs, so the window
    // ends exactly at now.
    scope.value = PharmacokineticEngine.computeCurve(
        treatments = treatments,
        doseLogs = logs,
        startMs = fromTs,
        endMs = nowTs,
        tConfig = baseT,
        esterScales = cur?.esterScales,
        tKPerEster = cur?.tKPerEster
    )
}
