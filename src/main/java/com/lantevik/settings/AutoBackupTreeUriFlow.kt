package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow reporting the persisted tree URI of the automatic backup directory.
 */
class AutoBackupTreeUriFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    /**
     * Each collect wraps its own collector; values pass through once per upstream emission,
     * unfiltered.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AutoBackupTreeUriCollector(collector))
    }
}
