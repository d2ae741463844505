/*
 * Saves the changelog version last marked as seen, without checking its format.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.lantevik.settings.AppSettings.Keys

internal suspend fun MutablePreferences.setChangelogSeenVersion(version: String) {
    set(Keys.CHANGELOG_SEEN, version)
}
