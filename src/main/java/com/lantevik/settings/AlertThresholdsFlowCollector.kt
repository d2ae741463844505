/*
 * Turns every preferences snapshot into one Alerts.Thresholds and emits it downstream, one output
 * per input.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import com.lantevik.pk.Alerts
import kotlinx.coroutines.flow.FlowCollector

internal class AlertThresholdsFlowCollector(
    private val collector: FlowCollector<Alerts.Thresholds>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Passed positionally as E2 high, E2 low, T high, T low; unset keys arrive as null.
        collector.emit(
            Alerts.Thresholds(
                value[AppSettings.Keys.ALERT_E2_HIGH],
                value[AppSettings.Keys.ALERT_E2_LOW],
                value[AppSettings.Keys.ALERT_T_HIGH],
                value[AppSettings.Keys.ALERT_T_LOW],
            ),
        )
    }
}
