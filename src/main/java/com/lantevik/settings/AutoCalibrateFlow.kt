package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the auto-calibrate flag, defaulting to false. */
internal class AutoCalibrateFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collection starts a fresh collection of the source through a new collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AutoCalibrateFlowCollector(collector))
    }
}
