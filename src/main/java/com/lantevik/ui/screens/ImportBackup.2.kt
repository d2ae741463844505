package com.lantevik.ui.screens

import com.lantevik.R
import com.lantevik.data.backup.BackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackup(
    context: android.content.Context,
    uri: android.net.Uri,
    pendingImportJson: androidx.compose.runtime.MutableState<String?>,
    showImportConfirm: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>
) {
    // Null means the backup could not be read.
    val json = BackupManager.readBackup(context, uri)
    withContext(Dispatchers.Main) {
        if (json != null) {
            // The JSON is only held here; nothing is imported until the user confirms.
            pendingImportJson.value = json
            showImportConfirm.value = true
        } else {
            message.value = context.getString(R.string.import_fail)
        }
    }
}
