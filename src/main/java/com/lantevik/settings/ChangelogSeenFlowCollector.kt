/*
 * Emits the stored changelog-seen value for each preferences snapshot, passing null when the key
 * has never been written.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ChangelogSeenFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.Keys.CHANGELOG_SEEN])
    }
}
