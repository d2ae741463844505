package com.lantevik.ui.screens

import androidx.compose.runtime.State

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.pk.TConfig

/**
 * Per-model E2 auto-calibration for the chart.
 *
 * Returns one [PharmacokineticEngine.AutoCalibrated] for each of the "ESE", "TFS"
 * and "WHS" models, fitted to the current treatments, doses, labs and T config.
 */
internal fun autoByModel(
    treatments: State<List<Treatment>>,
    doseLogs: State<List<DoseLog>>,
    labResults: State<List<LabResult>>,
    tConfig: State<TConfig>,
): Map<String, PharmacokineticEngine.AutoCalibrated> = mapOf(
    "ESE" to PharmacokineticEngine.autoCalibrated(
        treatments = treatments.value,
        doses      = doseLogs.value,
        labs       = labResults.value,
        tConfig    = tConfig.value,
        model      = "ESE",
    ),
    "TFS" to PharmacokineticEngine.autoCalibrated(
        treatments = treatments.value,
        doses      = doseLogs.value,
        labs       = labResults.value,
        tConfig    = tConfig.value,
        model      = "TFS",
    ),
    "WHS" to PharmacokineticEngine.autoCalibrated(
        treatments = treatments.value,
        doses      = doseLogs.value,
        labs       = labResults.value,
        tConfig    = tConfig.value,
        model      = "WHS",
    ),
)
