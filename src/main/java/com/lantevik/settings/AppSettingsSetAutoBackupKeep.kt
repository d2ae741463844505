/*
 * Stores the auto-backup keep count, clamped to AutoBackup.MIN_KEEP..MAX_KEEP, so an out-of-range
 * value saves the nearest bound.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.lantevik.settings.AppSettings.Keys

internal suspend fun MutablePreferences.setAutoBackupKeep(keep: Int) {
    set(Keys.AUTO_BACKUP_KEEP, keep.coerceIn(AutoBackup.MIN_KEEP, AutoBackup.MAX_KEEP))
}
