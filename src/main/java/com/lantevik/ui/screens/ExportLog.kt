/*
 * Copies the whole activity log text into a user-chosen document. It records a start entry, any
 * error and an end entry in the same log, then refreshes the visible line count and result
 * message. The snapshot, the write and the log entries run on the caller's dispatcher. Only the
 * two state writes switch to Main.
 */
package com.lantevik.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lantevik.R
import com.lantevik.data.backup.BackupManager
import com.lantevik.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exporte le journal d'activité ([AppLog]) vers un document choisi par l'utilisateur,
 * puis met à jour le compteur de lignes et le message sur le thread principal.
 */
suspend fun exportLog(
    context: Context,
    uri: Uri,
    logLineCount: MutableIntState,
    message: MutableState<String?>
) {
    // Any exception, including one from reading the log, is recorded and turns the result into
    // false, so the failure message is shown.
    val ok = try {
        // Taken before the start entry is logged, so the exported text holds neither the start nor
        // the end entry of this export.
        val logs = AppLog.all()
        AppLog.log("logs", "export démarré (${logs.length} caractères)")
        // If nothing throws, the Boolean from writeBackup becomes the result.
        BackupManager.writeBackup(context, uri, logs)
    } catch (e: Exception) {
        AppLog.log("logs", "ERREUR export : ${e.message}")
        // The exception itself is not rethrown, so the end entry and the state updates below still
        // run.
        false
    }
    // This runs for every outcome, because it comes after the try/catch.
    AppLog.log("logs", "export terminé : ok=$ok")
    // Compose state is written on the main thread.
    withContext(Dispatchers.Main) {
        // Read after the final log call, so the count includes both entries this export added.
        logLineCount.intValue = AppLog.count()
        // The message is a string resource chosen only by ok, so the error text goes only to the
        // log.
        message.value = context.getString(if (ok) R.string.logs_export_ok else R.string.logs_export_fail)
    }
}
