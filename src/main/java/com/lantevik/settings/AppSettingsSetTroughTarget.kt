/*
 * Stores a trough target pair, with first as the low value and second as the high, without
 * checking their order; a null target removes both keys.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.lantevik.settings.AppSettings.Keys

internal suspend fun MutablePreferences.setTroughTarget(target: Pair<Double, Double>?) {
    if (target == null) {
        remove(Keys.TROUGH_TARGET_LOW)
        remove(Keys.TROUGH_TARGET_HIGH)
    } else {
        set(Keys.TROUGH_TARGET_LOW, target.first)
        set(Keys.TROUGH_TARGET_HIGH, target.second)
    }
}
