package com.lantevik.ui.screens

import androidx.compose.runtime.ProduceStateScope

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.pk.EstrannaiseCloud
import com.lantevik.pk.LabTrajectoryModel
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.pk.TConfig
import com.lantevik.ui.components.stepForRange

// ─── Curve production ────────────────────────────────────────────────────────
//
// Builds the list of [ChartCurve] values for the current range, data and toggles,
// and publishes it as the produced state once all curves are computed.
internal suspend fun ProduceStateScope<List<ChartCurve>>.produceCurves(
    startMs: Long,
    endMs: Long,
    showLabTrack: Boolean,
    rangeHours: Long,
    treatments: List<Treatment>,
    doseLogs: List<DoseLog>,
    labResults: List<LabResult>,
    showLabTrackExtend: Boolean,
    showEse: Boolean,
    showTfs: Boolean,
    showWhs: Boolean,
    autoByModel: Map<String, PharmacokineticEngine.AutoCalibrated>,
    tConfig: TConfig,
    showForecast: Boolean,
    nowMs: Long,
    showCloud: Boolean,
) {
    val result = mutableListOf<ChartCurve>()

    if (showLabTrack) {
        val step = stepForRange(rangeHours)
        val lab = LabTrajectoryModel.computeLabAnchoredCurve(
            treatments = treatments,
            doseLogs = doseLogs,
            e2Labs = labResults,
            startMs = startMs, endMs = endMs,
            stepMs = step,
            extendBeyondLastLab = showLabTrackExtend,
        )
        val lastLab = lab.lastAnchorMs
        // The curve is split only when projection is on and a last anchor exists. Points stamped
        // exactly at the anchor stay in the history.
        if (showLabTrackExtend && lastLab != null) {
            // Split at the last lab anchor: measured history vs. projection beyond it.
            val history = lab.points.filter { it.timestamp <= lastLab }
            val projection = lab.points.filter { it.timestamp > lastLab }
            result.add(ChartCurve("LAB", history))
            // LABX is left out when nothing lies past the last anchor.
            if (projection.isNotEmpty()) result.add(ChartCurve("LABX", projection))
        } else {
            result.add(ChartCurve("LAB", lab.points))
        }
    }

    if (showEse || showTfs || showWhs) {
        // The TFS calibration supplies the treatments used for the forecast and the
        // fallback T config for the curves.
        val tfsAuto = autoByModel["TFS"]
        // Without a TFS entry, the raw treatments and the given T config are used.
        val effTreatmentsForForecast = tfsAuto?.treatments ?: treatments
        val effTConfigForCurves = tfsAuto?.tConfig ?: tConfig
        val forecast = if (showForecast) {
            effTreatmentsForForecast.flatMap { t ->
                PharmacokineticEngine.generateForecastDoses(t, doseLogs, endMs, nowMs)
            }
        } else emptyList()
        val extendedDoses = doseLogs + forecast
        // Lab curves, model curves and the cloud share this step, so they sample the same time
        // grid.
        val step = stepForRange(rangeHours)
        // This fixed order sets the model order in the result, after any LAB and LABX entries.
        for ((m, on) in listOf("ESE" to showEse, "TFS" to showTfs, "WHS" to showWhs)) {
            // Skip models the user toggled off.
            if (!on) continue
            // Each curve uses the shared forecast doses and this model's own
            // auto-calibration.
            val autoM = autoByModel[m]
            // T config falls back from this model's calibration to the TFS one, then to the given
            // config. The cloud takes the raw treatments and doses, without forecast doses.
            result.add(ChartCurve(m,
                PharmacokineticEngine.computeCurve(
                    treatments       = effTreatmentsForForecast,
                    doseLogs         = extendedDoses,
                    startMs          = startMs, endMs = endMs,
                    stepMs           = step,
                    tConfig          = autoM?.tConfig ?: effTConfigForCurves,
                    model            = m,
                    esterScales      = autoM?.esterScales,
                    tKPerEster       = autoM?.tKPerEster,
                ),
                // The cloud is computed for ESE only, and only when it is shown.
                cloud = if (m == "ESE" && showCloud) EstrannaiseCloud.compute(
                    treatments  = treatments,
                    doseLogs    = doseLogs,
                    startMs     = startMs, endMs = endMs,
                    stepMs      = step,
                    // Uses this model's calibrated ester scales.
                    scalePerEster = autoM?.esterScales,
                ) else emptyList()
            ))
        }
    }

    // The list is published in one assignment, so observers never see a partly built set of
    // curves.
    value = result
}
