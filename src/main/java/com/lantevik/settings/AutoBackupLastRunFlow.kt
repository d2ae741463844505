/*
 * collect passes the source an AutoBackupLastRunFlowCollector that wraps the downstream collector,
 * so each Preferences value yields one pair, emitted synchronously in the collecting coroutine
 * without buffering.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each Preferences emission becomes one (last result, last at) pair. Missing keys are not given
 * defaults.
 */
class AutoBackupLastRunFlow(private val source: Flow<Preferences>) : Flow<Pair<String?, Long?>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<String?, Long?>>
    ) {
        source.collect(AutoBackupLastRunFlowCollector(collector))
    }
}
