/*
 * Emits the chart time zone string for each preferences snapshot; null when unset, with no default
 * applied.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ChartTimezoneFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.Keys.CHART_TIMEZONE])
    }
}
