/*
 * Adapter used by TroughTargetFlow that turns the two trough keys into an optional (low, high)
 * pair. A null is emitted for every incomplete Preferences value, so downstream can receive
 * repeated nulls.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the trough target range, or null unless both bounds are stored.
 */
class TroughTargetFlowCollector(private val collector: FlowCollector<Pair<Double, Double>?>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val low = value[AppSettings.Keys.TROUGH_TARGET_LOW]
        val high = value[AppSettings.Keys.TROUGH_TARGET_HIGH]
        // With only low 5.0 stored, this emits null. The lone bound is neither defaulted nor
        // passed on.
        val target = if (low != null && high != null) Pair(low, high) else null
        // The pair keeps the stored order without comparing the bounds: low 8.0 with high 4.0 is
        // emitted as (8.0, 4.0).
        return collector.emit(target)
    }
}
