/*
 * Saves the picked backup folder, optionally enables auto backup and starts a run at once, then
 * reports the outcome through the message state.
 */
package com.lantevik.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lantevik.AppContainer
import com.lantevik.R
import com.lantevik.data.backup.AutoBackupScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun enableAutoBackupFolder(
    container: AppContainer,
    uri: Uri,
    wantEnable: Boolean,
    context: Context,
    message: MutableState<String?>
) {
    // The folder is stored even when enabling is not requested.
    container.settings.setAutoBackupTreeUri(uri.toString())
    if (wantEnable) {
        container.settings.setAutoBackupEnabled(true)
        AutoBackupScheduler.runNow(context)
    }
    // The message state is updated on the main dispatcher because this suspend function may be
    // called from another one.
    withContext(Dispatchers.Main) {
        message.value = if (wantEnable) {
            context.getString(R.string.autobackup_first_run)
        } else {
            context.getString(R.string.saved)
        }
    }
}
