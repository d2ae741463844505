/*
 * Builds a backup from the user's settings and the repository data, writes it to the chosen
 * document, and then reports the outcome. Settings are read from their flows into a UserSettings.
 * That object goes with the current TConfig to BackupManager.exportJson, and the resulting JSON
 * goes to writeBackup. Everything before the final step runs on the caller's dispatcher, so
 * callers launch this from a background coroutine.
 */
package com.lantevik.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lantevik.AppContainer
import com.lantevik.data.backup.BackupManager
import com.lantevik.data.backup.UserSettings
import com.lantevik.data.repository.HormoneRepository
import com.lantevik.pk.TConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

// Collects the current user settings, exports them together with the repository data and writes the backup to [uri].
internal suspend fun exportBackup(
    container: AppContainer,
    repo: HormoneRepository,
    context: Context,
    uri: Uri,
    tConfig: State<TConfig>,
    message: MutableState<String?>
) {
    // Each setting is read once with first(), so the backup holds a snapshot taken at export time.
    val thresholds = container.settings.alertThresholds.first()
    val language = container.settings.language.first()
    val autoCalibrate = container.settings.autoCalibrate.first()
    // A null trough target makes both trough fields null.
    val settings = UserSettings(
        language,
        autoCalibrate,
        thresholds.e2High,
        thresholds.e2Low,
        thresholds.tHigh,
        thresholds.tLow,
        container.settings.troughTarget.first()?.first,
        container.settings.troughTarget.first()?.second
    )
    // tConfig is read here, once, so later changes are not in this backup.
    val json = BackupManager.exportJson(repo, tConfig.value, settings)
    // The Boolean returned here is the only outcome passed on, and it decides which message
    // showExportResult displays.
    val ok = BackupManager.writeBackup(context, uri, json)
    // Result is shown on Main, since it writes Compose state.
    withContext(Dispatchers.Main) {
        // Runs only after the write has returned, so the message never appears before the document
        // is written.
        showExportResult(context, ok, message)
    }
}
