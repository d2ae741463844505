/*
 * Adapts a preferences flow into thresholds; each collect call starts a new source collection with
 * its own converting collector.
 */
package com.lantevik.settings

import com.lantevik.pk.Alerts
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Maps stored preferences to the configured alert thresholds. */
internal class AlertThresholdsFlow(private val source: Flow<Preferences>) : Flow<Alerts.Thresholds> {
    override suspend fun collect(collector: FlowCollector<Alerts.Thresholds>) {
        // Runs in the caller's coroutine.
        source.collect(AlertThresholdsFlowCollector(collector))
    }
}
