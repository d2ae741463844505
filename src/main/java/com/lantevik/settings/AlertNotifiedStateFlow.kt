package com.lantevik.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Maps stored preferences to the saved alert notification state. */
internal class AlertNotifiedStateFlow(private val source: Flow<Preferences>) : Flow<String?> {
    /**
     * Each collection re-collects the source, so downstream sees the currently stored state.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(AlertNotifiedStateFlowCollector(collector))
    }
}
