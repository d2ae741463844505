/*
 * Builds dated file names for log exports, manual backups and automatic backups, and turns an
 * automatic-backup name back into its timestamp. Auto-backup naming and parsing share the prefix,
 * suffix and AUTO_BACKUP_FMT, so changing one side breaks the round trip.
 */
package com.lantevik.util

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object ExportFileNames {

    private val LOG_FMT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")
    private val BACKUP_FMT = DateTimeFormatter.ofPattern("yyyyMMdd")
    private val AUTO_BACKUP_FMT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")

    const val AUTO_BACKUP_PREFIX = "lantevik-auto-"
    private const val AUTO_BACKUP_SUFFIX = ".json"

    fun diagnosticLogFileName(now: LocalDateTime = LocalDateTime.now()): String =
        "lantevik-logs-${LOG_FMT.format(now)}.txt"

    fun backupFileName(today: LocalDate = LocalDate.now()): String =
        "lantevik-backup-${BACKUP_FMT.format(today)}.json"

    /**
     * Minute precision, so two automatic backups made in the same minute get the same name.
     */
    fun autoBackupFileName(now: LocalDateTime = LocalDateTime.now()): String =
        "$AUTO_BACKUP_PREFIX${AUTO_BACKUP_FMT.format(now)}$AUTO_BACKUP_SUFFIX"

    /**
     * Returns null for a wrong prefix or suffix, or when the middle part does not match the
     * pattern.
     */
    fun parseAutoBackupTimestamp(fileName: String): LocalDateTime? {
        if (!fileName.startsWith(AUTO_BACKUP_PREFIX) || !fileName.endsWith(AUTO_BACKUP_SUFFIX)) {
            return null
        }
        return try {
            LocalDateTime.parse(
                fileName.removePrefix(AUTO_BACKUP_PREFIX).removeSuffix(AUTO_BACKUP_SUFFIX),
                AUTO_BACKUP_FMT,
            )
        } catch (_: Exception) {
            null
        }
    }
}
