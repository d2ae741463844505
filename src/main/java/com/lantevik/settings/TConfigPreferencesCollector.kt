/*
 * Collector that casts each upstream value to Preferences and emits a TConfig built from the three
 * T keys. Unlike TConfigFlowCollector, its fallbacks are the literals 6.0, 0.2 and 0.19, not
 * values read from TConfig().
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences

import com.lantevik.pk.TConfig

import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to a TConfig, using default values for missing keys.
class TConfigPreferencesCollector<T>(
    private val collector: FlowCollector<TConfig>
) : FlowCollector<T> {
    /**
     * With only T_FLOOR = 0.3 stored, this emits TConfig(base 6.0, floor 0.3, k 0.19); emit
     * returns only after the downstream emit finishes.
     */
    override suspend fun emit(value: T) {
        // Any upstream value that is not Preferences throws ClassCastException here.
        val prefs = value as Preferences
        // Defaults apply per key, so a partly stored config still yields a full TConfig.
        collector.emit(
            TConfig(
                base = prefs[AppSettings.Keys.T_BASE] ?: 6.0,
                floor = prefs[AppSettings.Keys.T_FLOOR] ?: 0.2,
                k = prefs[AppSettings.Keys.T_K] ?: 0.19
            )
        )
    }
}
