/*
 * Records the last auto-backup outcome as the string "ok" or "error", together with its time in
 * milliseconds.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.lantevik.settings.AppSettings.Keys

internal suspend fun MutablePreferences.setAutoBackupLastRun(ok: Boolean, atMs: Long) {
    set(Keys.AUTO_BACKUP_LAST_RESULT, if (ok) "ok" else "error")
    set(Keys.AUTO_BACKUP_LAST_AT, atMs)
}
