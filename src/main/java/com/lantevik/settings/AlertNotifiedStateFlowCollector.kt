/*
 * Forwards each preferences snapshot downstream as the stored alert notified state, or null when
 * that key is unset.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AlertNotifiedStateFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.Keys.ALERT_NOTIFIED_STATE])
    }
}
