package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-maps every Preferences emission to the AUTO_BACKUP_KEEP value. Each collect call starts its
 * own subscription.
 */
class AppSettingsMapFlow10(private val thisUnsafeTransformInlined: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(
        collector: FlowCollector<Int>
    ) {
        thisUnsafeTransformInlined.collect(AppSettingsMapCollector10(collector))
    }
}
