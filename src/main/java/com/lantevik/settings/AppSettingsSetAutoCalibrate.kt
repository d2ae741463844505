/*
 * Writes the auto-calibrate on/off flag to preferences as given.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.lantevik.settings.AppSettings.Keys

internal suspend fun MutablePreferences.setAutoCalibrate(enabled: Boolean) {
    set(Keys.AUTO_CALIBRATE, enabled)
}
