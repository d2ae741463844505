/*
 * Maps each Preferences snapshot from the upstream flow to the auto-backup enabled flag, handing
 * the per-snapshot conversion to AutoBackupEnabledCollector, which falls back to false.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow reporting whether automatic backups are enabled.
 */
class AutoBackupEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoBackupEnabledCollector(collector))
    }
}
