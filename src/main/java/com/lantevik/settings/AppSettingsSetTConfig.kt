/*
 * Copies the base, floor and k fields of a TConfig into three separate preference keys.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.lantevik.pk.TConfig
import com.lantevik.settings.AppSettings.Keys

internal suspend fun MutablePreferences.setTConfig(config: TConfig) {
    set(Keys.T_BASE, config.base)
    set(Keys.T_FLOOR, config.floor)
    set(Keys.T_K, config.k)
}
