/*
 * collect wraps the downstream collector in a TConfigFlowCollector and passes it to the source, so
 * each Preferences value is turned into one TConfig in the collecting coroutine.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import com.lantevik.pk.TConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect call subscribes to the Preferences source again and maps every emission
 * through its own collector.
 */
class TConfigFlow(private val source: Flow<Preferences>) : Flow<TConfig> {
    override suspend fun collect(
        collector: FlowCollector<TConfig>
    ) {
        source.collect(TConfigFlowCollector(collector))
    }
}
