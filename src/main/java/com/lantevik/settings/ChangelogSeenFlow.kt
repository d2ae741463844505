package com.lantevik.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Maps stored preferences to the last seen changelog entry. */
internal class ChangelogSeenFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call re-collects the source; nothing is cached between collectors.
        source.collect(ChangelogSeenFlowCollector(collector))
    }
}
