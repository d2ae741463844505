package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the enabled state for automatic backups derived from Preferences.
 */
class AutoBackupEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as disabled, so collectors never see null here.
        val enabled = value[AppSettings.Keys.AUTO_BACKUP_ENABLED] ?: false
        collector.emit(enabled)
    }
}
