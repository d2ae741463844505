/*
 * Adapter used by LanguageFlow that reads the LANGUAGE key from each Preferences value. The stored
 * string is forwarded without checking that it is a known language tag.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LanguageFlowCollector(private val collector: FlowCollector<String>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing LANGUAGE falls back to "system", so collectors always get a non-null string.
        return collector.emit(value[AppSettings.Keys.LANGUAGE] ?: "system")
    }
}
