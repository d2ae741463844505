package com.lantevik.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Maps stored preferences to the chart time zone setting. */
internal class ChartTimezoneFlow(private val source: Flow<Preferences>) : Flow<String?> {
    /**
     * Nothing is read until collected, and each collector subscribes to the source separately.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ChartTimezoneFlowCollector(collector))
    }
}
