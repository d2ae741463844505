package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each Preferences emission becomes one (last result, last at) pair. Missing keys are not given
 * defaults.
 */
class AppSettingsMapFlow11(private val thisUnsafeTransformInlined: Flow<Preferences>) : Flow<Pair<String?, Long?>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<String?, Long?>>
    ) {
        thisUnsafeTransformInlined.collect(AppSettingsMapCollector11(collector))
    }
}
