package com.lantevik.ui.screens

import androidx.compose.runtime.State
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.pk.LabTiming
import com.lantevik.pk.PharmacokineticEngine

/**
 * Next blood-draw recommendation for the home screen, computed by [LabTiming]
 * from the current treatments, dose logs and lab results as of now, using the
 * auto-calibrated ester scales when a calibration is available.
 */
internal fun homeScreenLabRecommendation(
    allTreatments: State<List<Treatment>>,
    doseLogs: State<List<DoseLog>>,
    labResults: State<List<LabResult>>,
    effectiveAuto: State<PharmacokineticEngine.AutoCalibrated?>
): LabTiming.LabRecommendation? {
    // The recommendation is computed from one snapshot of each state, taken together here.
    val treatments = allTreatments.value
    val logs = doseLogs.value
    val labs = labResults.value
    // Passed as nowMs, so the recommendation is relative to this call and goes stale
    // until it runs again.
    val nowTs = System.currentTimeMillis()
    val autoCal = effectiveAuto.value
    // Only the ester scales come from the calibration; treatments stay as given. With no
    // calibration, null scales are passed.
    return LabTiming.nextBloodDrawRecommendation(
        treatments = treatments,
        doseLogs = logs,
        labs = labs,
        nowMs = nowTs,
        scalePerEster = autoCal?.esterScales
    )
}
