/*
 * Emits the auto-calibrate flag for each preferences snapshot.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AutoCalibrateFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields false, so downstream never sees null.
        collector.emit(value[AppSettings.Keys.AUTO_CALIBRATE] ?: false)
    }
}
