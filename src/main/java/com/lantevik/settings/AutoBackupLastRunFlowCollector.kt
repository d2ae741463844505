/*
 * Adapter used by AutoBackupLastRunFlow that reads the last-result string and the last-run
 * timestamp into one pair. When neither key is stored, it emits (null, null) rather than skipping
 * that emission.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoBackupLastRunFlowCollector(private val collector: FlowCollector<Pair<String?, Long?>>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Each half is null on its own. A result with no timestamp, or the reverse, is emitted as
        // is.
        return collector.emit(
            Pair(
                value[AppSettings.Keys.AUTO_BACKUP_LAST_RESULT],
                value[AppSettings.Keys.AUTO_BACKUP_LAST_AT],
            )
        )
    }
}
