/*
 * Builds the settings screen as one scrolling column of setting cards. It turns each settings flow
 * from the app container into Compose state and hosts the Storage Access Framework launchers for
 * log export, backup export and import, and auto-backup folder picking. Each launcher result runs
 * a helper on an IO coroutine, passing MutableState holders so the helper can post a status
 * message or update screen state. Import takes two steps: the picked file is read into importJson,
 * and importBackup runs only after the confirmation dialog is accepted.
 */
package com.lantevik.ui.screens

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lantevik.R
import com.lantevik.pk.Alerts
import com.lantevik.pk.TConfig
import com.lantevik.settings.AutoBackup
import com.lantevik.ui.LocalAppContainer
import com.lantevik.ui.screens.settings.AboutCard
import com.lantevik.ui.screens.settings.AlertThresholdsCard
import com.lantevik.ui.screens.settings.AutoBackupCard
import com.lantevik.ui.screens.settings.AutoCalibrationCard
import com.lantevik.ui.screens.settings.BackupCard
import com.lantevik.ui.screens.settings.ChartTimezoneCard
import com.lantevik.ui.screens.settings.LanguageCard
import com.lantevik.ui.screens.settings.LogsCard
import com.lantevik.ui.screens.settings.RemindersCard
import com.lantevik.ui.screens.settings.TModelCard
import com.lantevik.ui.screens.settings.TroughTargetCard
import com.lantevik.util.AppLog
import com.lantevik.util.ExportFileNames
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Repository and settings both come from the container in the composition local, so this
    // screen builds none of its own dependencies.
    val container = LocalAppContainer.current
    val repo = container.repository
    val ctx = LocalContext.current
    // The State object is kept as well as the delegated value so that exportBackup can read the
    // current config when its coroutine runs, not a copy captured at launch.
    val tConfigState = container.settings.tConfig.collectAsState(initial = TConfig())
    val tConfig by tConfigState
    // Each initial value is shown only until the flow first emits; for example, the language reads
    // "system" until the stored setting arrives.
    val currentLanguage by container.settings.language.collectAsState(initial = "system")
    val autoCalibrate by container.settings.autoCalibrate.collectAsState(initial = false)
    val alertThresholds by container.settings.alertThresholds.collectAsState(initial = Alerts.Thresholds())
    val troughTarget by container.settings.troughTarget.collectAsState(initial = null)
    val chartTimezone by container.settings.chartTimezone.collectAsState(initial = null)
    val autoBackupEnabled by container.settings.autoBackupEnabled.collectAsState(initial = false)
    val autoBackupTreeUri by container.settings.autoBackupTreeUri.collectAsState(initial = null)
    val autoBackupKeep by container.settings.autoBackupKeep.collectAsState(initial = AutoBackup.DEFAULT_KEEP)
    val autoBackupLastRun by container.settings.autoBackupLastRun.collectAsState(initial = null)
    // The holder and the delegated var point to the same state: the UI reads and writes the var,
    // while the IO helpers receive the holder so their writes trigger recomposition.
    val showImportConfirmState = remember { mutableStateOf(false) }
    var showImportConfirm by showImportConfirmState
    val importJsonState = remember { mutableStateOf<String?>(null) }
    var importJson by importJsonState
    // AppLog.count() is read once, when this state is first remembered. After that the shown count
    // changes only through onClear below or through exportLog, which receives this holder.
    val logLineCountState = remember { mutableIntStateOf(AppLog.count()) }
    var logLineCount by logLineCountState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    // The lambda is remembered so every card gets the same callback instance on each
    // recomposition; it replaces whatever message is currently shown.
    val showMessage: (String) -> Unit = remember { { message = it } }

    // SAF launcher for the diagnostic-log export (text/plain).
    val logExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        uri?.let {
            // A null uri means the picker was cancelled and nothing runs. Otherwise the export
            // runs on a new IO scope that is not tied to this composable.
            CoroutineScope(Dispatchers.IO).launch { exportLog(ctx, it, logLineCountState, messageState) }
        }
    }

    // SAF launcher for the data-backup export.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        uri?.let {
            // exportBackup receives tConfigState, not the tConfig value, which matches the reason
            // the holder is kept above.
            CoroutineScope(Dispatchers.IO).launch {
                exportBackup(container, repo, ctx, it, tConfigState, messageState)
            }
        }
    }

    // OpenDocument takes its MIME filter at launch time; the Backup card passes application/json.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            CoroutineScope(Dispatchers.IO).launch {
                // This only stores the parsed JSON and opens the confirmation dialog. Nothing is
                // applied until the user confirms, which calls importBackup.
                readBackupForImport(ctx, it, importJsonState, showImportConfirmState, messageState)
            }
        }
    }

    // SAF folder picker for auto-backup. It's reused for two distinct actions
    // (enabling vs. changing the folder), so which one a given pick completes
    // is chosen at click time via [pickFolderToEnable].
    var pickFolderToEnable by remember { mutableStateOf(false) }
    // The launcher is started with null, which sets no initial folder for the tree picker.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri?.let { treeUri ->
            // Keep access across restarts.
            ctx.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            // The flag is copied and then reset before the coroutine starts, so a later pick
            // begins from false. For example, "enable" sets the flag to true; after the pick,
            // enableAfter is true and the flag is false again.
            val enableAfter = pickFolderToEnable
            pickFolderToEnable = false
            CoroutineScope(Dispatchers.IO).launch {
                enableAutoBackupFolder(container, treeUri, enableAfter, ctx, messageState)
            }
        }
    }

    // The padding comes after verticalScroll, so the 16dp horizontal inset applies to the scrolled
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        // The app bar is inside the scrolling column, so it scrolls away with the cards rather
        // than staying pinned.
        TopAppBar(
            title = { Text(stringResource(R.string.settings_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) { Text(stringResource(R.string.back)) }
            }
        )

        Spacer(Modifier.height(8.dp))
        // A message stays visible until another message replaces it; nothing on this screen clears
        // it.
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(8.dp))
        }

        // ── Language ──
        LanguageCard(currentLanguage = currentLanguage)
        Spacer(Modifier.height(12.dp))

        // ── Auto-calibration ──
        AutoCalibrationCard(autoCalibrate = autoCalibrate)
        Spacer(Modifier.height(12.dp))

        // ── T config ──
        TModelCard(tConfig = tConfig, onMessage = showMessage)
        Spacer(Modifier.height(12.dp))

        // ── Alert thresholds ──
        AlertThresholdsCard(alertThresholds = alertThresholds, onMessage = showMessage)
        Spacer(Modifier.height(12.dp))

        // ── Trough target ranges ──
        TroughTargetCard(target = troughTarget, onMessage = showMessage)
        Spacer(Modifier.height(12.dp))

        // ── Chart timezone ──
        ChartTimezoneCard(chartTimezone = chartTimezone, onMessage = showMessage)
        Spacer(Modifier.height(12.dp))

        // ── Reminders ──
        RemindersCard()
        Spacer(Modifier.height(12.dp))

        // ── Data backup ──
        BackupCard(
            onExport = { exportLauncher.launch(ExportFileNames.backupFileName()) },
            onImport = { importLauncher.launch(arrayOf("application/json")) },
        )
        // The Auto-backup card chooses the picker's purpose through its two callbacks: one sets
        // pickFolderToEnable to true and the other sets it to false, each just before launching
        // the same picker.
        Spacer(Modifier.height(12.dp))

        // ── Automatic backups ──
        AutoBackupCard(
            enabled = autoBackupEnabled,
            treeUri = autoBackupTreeUri,
            keep = autoBackupKeep,
            lastRun = autoBackupLastRun,
            onPickFolderToEnable = { pickFolderToEnable = true; folderPickerLauncher.launch(null) },
            onChooseFolder = { pickFolderToEnable = false; folderPickerLauncher.launch(null) },
            onMessage = showMessage,
        )
        // The Logs card's onClear reads AppLog.count() again after clearing instead of assuming
        // zero, so the shown figure matches whatever the log holds afterwards.
        Spacer(Modifier.height(12.dp))

        // ── Diagnostic logs ──
        LogsCard(
            lineCount = logLineCount,
            onExport = { logExportLauncher.launch(ExportFileNames.diagnosticLogFileName()) },
            onClear = { AppLog.clear(); logLineCount = AppLog.count() },
        )
        Spacer(Modifier.height(12.dp))

        // ── About ──
        AboutCard()
        // The larger bottom spacer leaves room below the last card at the end of the scroll.
        Spacer(Modifier.height(32.dp))
    }

    // ── Import confirmation dialog ──
    if (showImportConfirm) {
        // Dismissing the dialog or pressing cancel only hides it, and importJson keeps the parsed
        // text. Confirming hides the dialog and starts importBackup only when importJson is
        // non-null.
        AlertDialog(
            onDismissRequest = { showImportConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showImportConfirm = false
                    importJson?.let { json ->
                        CoroutineScope(Dispatchers.IO).launch {
                            // importBackup receives the repository and the container, so the
                            // import can reach both stored data and settings, and it reports its
                            // result through messageState.
                            importBackup(repo, json, container, ctx, messageState)
                        }
                    }
                }) { Text(stringResource(R.string.settings_import)) }
            },
            dismissButton = {
                TextButton(onClick = { showImportConfirm = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.settings_import_confirm_title)) },
            text = { Text(stringResource(R.string.settings_import_confirm_message)) }
        )
    }
}
