package com.lantevik.data.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lantevik.LanteVikApp
import com.lantevik.util.AppLog
import kotlinx.coroutines.flow.first

/**
 * Worker WorkManager.
 * Si la sauvegarde auto vers dossier est activée et qu'un dossier
 * est configuré, exporte les données en JSON dans ce dossier
 * (nombre de backups conservés selon les réglages).
 */
class AutoBackupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as LanteVikApp).container
        val settings = container.settings

        val enabled = settings.autoBackupEnabled.first()
        val treeUri = settings.autoBackupTreeUri.first()
        // Turned off or no folder chosen counts as success, so WorkManager does not retry and the
        // last-run status is left untouched.
        if (!enabled || treeUri == null) return Result.success()

        // Taken before the export so the recorded run time marks when the attempt started, on
        // failure as well.
        val now = System.currentTimeMillis()
        // Only the export and the write are covered; a failure there is recorded and retried.
        val ok = try {
            val alerts = settings.alertThresholds.first()
            val userSettings = UserSettings(
                language = settings.language.first(),
                autoCalibrate = settings.autoCalibrate.first(),
                alertE2High = alerts.e2High,
                alertE2Low = alerts.e2Low,
                alertTHigh = alerts.tHigh,
                alertTLow = alerts.tLow
            )

            val json = BackupManager.exportJson(
                repo = container.repository,
                tConfig = settings.tConfig.first(),
                settings = userSettings
            )
            val keepCount = settings.autoBackupKeep.first()
            BackupManager.writeAutoBackup(
                context = applicationContext,
                treeUriString = treeUri,
                json = json,
                keepCount = keepCount
            )
        } catch (e: Exception) {
            AppLog.log("autobackup", "ERREUR worker : ${e.message}")
            // The failure is stored before retrying, so the status shows it while WorkManager
            // waits to run again.
            settings.setAutoBackupLastRun(false, now)
            return Result.retry()
        }
        // A false result is stored but ends in success, so only a thrown exception leads to a
        // retry.
        settings.setAutoBackupLastRun(ok, now)
        AppLog.log("autobackup", "run terminé : ok=$ok")
        return Result.success()
    }
}
