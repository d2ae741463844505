/*
 * collect hands the source a TroughTargetFlowCollector around the downstream collector, so every
 * Preferences value, complete or not, yields exactly one emission.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits null whenever either trough bound is missing, so collectors must handle an absent range.
 */
class TroughTargetFlow(private val source: Flow<Preferences>) : Flow<Pair<Double, Double>?> {
    override suspend fun collect(
        collector: FlowCollector<Pair<Double, Double>?>
    ) {
        source.collect(TroughTargetFlowCollector(collector))
    }
}
