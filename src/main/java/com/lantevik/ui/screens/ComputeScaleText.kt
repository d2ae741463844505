/*
 * Reads every dose log and lab result once, keeps only E2 results, rebuilds a treatment from the
 * form states with buildTreatment, and fits its scale factor with
 * PharmacokineticEngine.computeScaleFactor. The many state arguments are only passed on to
 * buildTreatment; scaleText is the one state written back, through setScaleText. Because the fit
 * runs on a copy with scale 1.0, the value already in scaleText has no effect on the result. It
 * must be called from a coroutine, and only the final write moves to the main dispatcher.
 */
package com.lantevik.ui.screens

import androidx.compose.runtime.MutableState
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.TreatmentType
import com.lantevik.data.repository.HormoneRepository
import com.lantevik.pk.PharmacokineticEngine
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fits a scale factor from all dose logs and E2 lab results, then writes it into scaleText.
 */
suspend fun computeScaleText(repo: HormoneRepository, treatmentId: Long, doseText: MutableState<String>, tmaxText: MutableState<String>, thalfText: MutableState<String>, bioText: MutableState<String>, scaleText: MutableState<String>, name: MutableState<String>, forecastEnabled: MutableState<Boolean>, forecastDaysText: MutableState<String>, type: MutableState<TreatmentType>, route: MutableState<AdministrationRoute>, unit: MutableState<String>, active: MutableState<Boolean>, ester: MutableState<String?>, model: MutableState<String?>, reminderEnabled: MutableState<Boolean>, reminderTime: MutableState<LocalTime>, loadedCalendarEventId: MutableState<Long?>, loadedCreatedAt: MutableState<Long>) {
    // Both reads run on the caller's dispatcher and before the form is checked, so the repository
    // is queried even when buildTreatment later returns null. The doses are not filtered by
    // treatmentId; the full list goes to the fit.
    val doses = repo.allDoseLogsOnce()
    // Only E2 markers are used, matched case-insensitively, so "e2" also counts.
    val e2 = repo.allLabResultsOnce().filter { it.marker.equals("E2", ignoreCase = true) }
    // When the form fields yield no treatment, nothing is computed and scaleText is left
    // unchanged.
    val t = buildTreatment(doseText, tmaxText, thalfText, bioText, scaleText, name, forecastEnabled, forecastDaysText, type, route, unit, active, ester, model, reminderEnabled, reminderTime, loadedCalendarEventId, loadedCreatedAt, treatmentId)
    // The factor is fitted on the treatment with a neutral scale of 1.0.
    if (t != null) PharmacokineticEngine.computeScaleFactor(t.copy(scaleFactor = 1.0), doses, e2)?.let {
        // The state is written on the main thread. A null fit leaves the previous text in place.
        withContext(Dispatchers.Main) { setScaleText(it, scaleText) }
    }
}
