/*
 * collect hands the source a LanguageFlowCollector wrapping the downstream collector, so each
 * Preferences value becomes one language string, emitted synchronously without buffering.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each Preferences emission to a language string. Nothing is cached between collect calls.
 */
class LanguageFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(
        collector: FlowCollector<String>
    ) {
        source.collect(LanguageFlowCollector(collector))
    }
}
