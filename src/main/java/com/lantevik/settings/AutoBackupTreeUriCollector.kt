/*
 * Forwards the stored auto-backup tree URI from each Preferences snapshot downstream, emitting
 * null when the key is unset.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoBackupTreeUriCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.Keys.AUTO_BACKUP_TREE_URI])
    }
}
