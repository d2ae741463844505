/*
 * Adapter used by AutoBackupKeepFlow: it takes each Preferences value and forwards one Int. A
 * stored value is passed on as it is, with no clamping to MIN_KEEP..MAX_KEEP.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoBackupKeepFlowCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing AUTO_BACKUP_KEEP yields 7, so collectors never receive null.
        return collector.emit(value[AppSettings.Keys.AUTO_BACKUP_KEEP] ?: AutoBackup.DEFAULT_KEEP)
    }
}
