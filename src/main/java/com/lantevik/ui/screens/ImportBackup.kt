/*
 * Imports a backup in two steps. readBackupForImport reads the file behind a Uri and stores its
 * JSON as pending, raising the confirm flag. importBackup then writes that JSON into the
 * repository, copies the saved settings into the container and reschedules all alarms. Compose
 * state is written only inside Main-dispatcher blocks.
 */
package com.lantevik.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.lantevik.AppContainer
import com.lantevik.R
import com.lantevik.data.backup.BackupManager
import com.lantevik.data.repository.HormoneRepository
import com.lantevik.pk.Alerts
import com.lantevik.reminder.AlarmScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Liest ein Backup ein, übernimmt dessen Einstellungen und setzt die Alarme neu.
 * Das Ergebnis wird anschließend im Main-Thread gemeldet.
 */
suspend fun importBackup(
    repo: HormoneRepository,
    json: String,
    container: AppContainer,
    context: Context,
    message: MutableState<String?>,
) {
    // Any exception from importJson becomes a null result, so settings and alarms stay untouched
    // and the user sees the failure message.
    val result = try {
        BackupManager.importJson(repo, json)
    } catch (_: Exception) {
        null
    }
    if (result != null) {
        container.settings.setTConfig(result.tConfig)
        result.settings?.let { s ->
            container.settings.setAutoCalibrate(s.autoCalibrate ?: false)
            container.settings.setAlertThresholds(
                Alerts.Thresholds(
                    e2High = s.alertE2High, e2Low = s.alertE2Low,
                    tHigh = s.alertTHigh, tLow = s.alertTLow,
                ),
            )
            // The trough target is kept only if both bounds exist and high is strictly above low:
            // 2 and 5 is stored, but 5 and 5 is skipped and the current target stays.
            if (s.troughTargetLow != null && s.troughTargetHigh != null &&
                s.troughTargetHigh > s.troughTargetLow
            ) {
                container.settings.setTroughTarget(s.troughTargetLow to s.troughTargetHigh)
            }
            withContext(Dispatchers.Main) { applyLanguage(s, container) }
        }
        // Alarme für die eingespielten Behandlungen und Dosen neu setzen
        AlarmScheduler(context).rescheduleAll(
            repo.allTreatmentsOnce(),
            repo.allDoseLogsOnce(),
        )
    }
    withContext(Dispatchers.Main) {
        showImportResult(result, context, message)
    }
}

internal suspend fun readBackupForImport(
    context: Context,
    uri: Uri,
    pendingImportJson: MutableState<String?>,
    showImportConfirm: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // If this returns null, the failure message is shown and the confirm flag stays unset, so no
    // import can start.
    val json = BackupManager.readBackup(context, uri)
    withContext(Dispatchers.Main) {
        if (json != null) {
            pendingImportJson.value = json
            showImportConfirm.value = true
        } else {
            message.value = context.getString(R.string.import_fail)
        }
    }
}
