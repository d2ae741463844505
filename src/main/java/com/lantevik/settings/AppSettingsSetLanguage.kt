/*
 * Saves the language code string to preferences as given, without validation.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.lantevik.settings.AppSettings.Keys

internal suspend fun MutablePreferences.setLanguage(code: String) {
    set(Keys.LANGUAGE, code)
}
