/*
 * collect wraps the downstream collector in an AutoBackupKeepFlowCollector and hands it to the
 * source, so each Preferences value is converted and re-emitted in the same coroutine, without
 * buffering.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-maps every Preferences emission to the AUTO_BACKUP_KEEP value. Each collect call starts its
 * own subscription.
 */
class AutoBackupKeepFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(
        collector: FlowCollector<Int>
    ) {
        source.collect(AutoBackupKeepFlowCollector(collector))
    }
}
