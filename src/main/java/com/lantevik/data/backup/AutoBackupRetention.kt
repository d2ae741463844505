package com.lantevik.data.backup

import com.lantevik.settings.AutoBackup
import com.lantevik.util.ExportFileNames

/**
 * Pure helper: which auto-backup files should be deleted to keep only the newest [keepCount].
 * Returns the filenames to be deleted.
 */
object AutoBackupRetention {
  fun filesToDelete(
    existingNames: Iterable<String>,
    keepCount: Int,
  ): List<String> {
    // A zero or negative count still keeps the newest backup.
    val keep = keepCount.coerceAtLeast(AutoBackup.MIN_KEEP)
    // Names without a parsable timestamp are never returned, so they are never deleted.
    val parsed =
      existingNames.mapNotNull { name ->
        ExportFileNames.parseAutoBackupTimestamp(name)?.let { ts -> name to ts }
      }
    return parsed
      .sortedByDescending { it.second }
      .drop(keep)
      .map { it.first }
  }
}
