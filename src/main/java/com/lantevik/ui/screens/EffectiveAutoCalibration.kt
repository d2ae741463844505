package com.lantevik.ui.screens

import androidx.compose.runtime.State
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.pk.TConfig

/**
 * Auto-calibrated estimate for the current treatments, dose logs and lab
 * results, based on the configured T-config.
 */
internal fun effectiveAutoCalibration(
    allTreatments: State<List<Treatment>>,
    doseLogs: State<List<DoseLog>>,
    labResults: State<List<LabResult>>,
    tConfigState: State<TConfig>
): PharmacokineticEngine.AutoCalibrated? = PharmacokineticEngine.autoCalibrated(
    treatments = allTreatments.value,
    doses = doseLogs.value,
    labs = labResults.value,
    tConfig = tConfigState.value
)
