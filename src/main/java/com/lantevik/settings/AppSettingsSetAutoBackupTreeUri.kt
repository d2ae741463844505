/*
 * Stores the auto-backup folder tree URI, or removes the key when the URI is null or blank.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.lantevik.settings.AppSettings.Keys

internal suspend fun MutablePreferences.setAutoBackupTreeUri(uri: String?) {
    if (uri.isNullOrBlank()) remove(Keys.AUTO_BACKUP_TREE_URI)
    else set(Keys.AUTO_BACKUP_TREE_URI, uri)
}
