/*
 * Adapter used by TConfigFlow that builds one TConfig from the three T keys of each Preferences
 * value. A fresh TConfig() is made on every emission only to supply fallbacks, so a store holding
 * only T_K still yields base and floor from TConfig's own defaults.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.Preferences
import com.lantevik.pk.TConfig
import kotlinx.coroutines.flow.FlowCollector

class TConfigFlowCollector(private val collector: FlowCollector<TConfig>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Each missing key takes TConfig's default for that field on its own.
        val d = TConfig()
        return collector.emit(
            TConfig(
                base = value[AppSettings.Keys.T_BASE] ?: d.base,
                floor = value[AppSettings.Keys.T_FLOOR] ?: d.floor,
                k = value[AppSettings.Keys.T_K] ?: d.k,
            )
        )
    }
}
