package com.lantevik.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Treatment
import com.lantevik.pk.PharmacokineticEngine

/**
 * Publishes the forecast doses of all treatments up to [endMs], or an empty list
 * when the forecast is hidden or no horizon is set.
 */
fun forecastDoses(
    scope: ProduceStateScope<List<DoseLog>>,
    forecastHorizonHours: Long?,
    showForecast: MutableState<Boolean>,
    treatments: State<List<Treatment>>,
    endMs: Long,
    doseLogs: State<List<DoseLog>>
) {
    // Only whether a horizon is set matters here; the cutoff comes from endMs.
    scope.value = if (showForecast.value && forecastHorizonHours != null) {
        treatments.value.flatMap {
            // The clock is read once per treatment, so treatments may see slightly different
            // current times within one update.
            PharmacokineticEngine.generateForecastDoses(it, doseLogs.value, endMs, System.currentTimeMillis())
        }
    } else emptyList()
}
