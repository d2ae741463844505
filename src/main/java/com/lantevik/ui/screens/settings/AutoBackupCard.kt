/*
 * Shows and edits the automatic backup settings as a card. It keeps no persisted state of its own:
 * the caller passes the enabled flag, folder URI, retention count and last run. Each change is
 * written through container.settings in a coroutine on Dispatchers.IO, and the card changes on
 * screen only when the caller passes new values. Turning the switch on with no folder set does not
 * write the flag; it hands off to onPickFolderToEnable. The retention count is edited locally and
 * saved only by the button, and its confirmation is sent back to the main thread.
 */
package com.lantevik.ui.screens.settings

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lantevik.R
import com.lantevik.data.backup.AutoBackupScheduler
import com.lantevik.ui.LocalAppContainer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sauvegarde automatique : active/désactive, dossier, conservation (nb) + info dernière sauvegarde.
 * @param onPickFolderToEnable ouvre le sélecteur de dossier pour activer
 * @param onChooseFolder ouvre le sélecteur pour changer de dossier
 * @param onMessage émet un message (appelé sur le thread principal)
 */
@Composable
fun AutoBackupCard(
    enabled: Boolean,
    treeUri: String?,
    keep: Int,
    lastRun: Pair<String, Long?>?,
    onPickFolderToEnable: () -> Unit,
    onChooseFolder: () -> Unit,
    onMessage: (String) -> Unit,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current

    // Keyed on keep, so when the saved count changes the field resets to it; until then, typed
    // text stays local and is not persisted.
    var keepStr by remember(keep) { mutableStateOf(keep.toString()) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    stringResource(id = R.string.autobackup_section),
                    style = MaterialTheme.typography.titleMedium
                )
                // checked comes from the caller, so the switch moves only once the flag is saved
                // and the caller recomposes with the new value.
                Switch(
                    checked = enabled,
                    onCheckedChange = { on ->
                        if (on) {
                            // Without a folder the flag is left unchanged, so the switch stays
                            // off; the picker callback must enable it once a folder is chosen.
                            if (treeUri == null) onPickFolderToEnable()
                            else CoroutineScope(Dispatchers.IO).launch {
                                // The flag is saved before runNow, so the immediate backup is
                                // triggered after auto backup has been marked enabled.
                                container.settings.setAutoBackupEnabled(true)
                                AutoBackupScheduler.runNow(context)
                            }
                        } else {
                            // Turning off only clears the flag; it starts no backup and changes no
                            // stored folder.
                            CoroutineScope(Dispatchers.IO).launch {
                                container.settings.setAutoBackupEnabled(false)
                            }
                        }
                    }
                )
            }
            Text(
                text = stringResource(id = R.string.autobackup_hint),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
            // With a null treeUri the no-folder string is shown; otherwise the URI is shortened by
            // folderDisplayName.
            Text(
                text = stringResource(id = R.string.autobackup_folder) + " : " +
                    (treeUri?.let { folderDisplayName(it) } ?: stringResource(id = R.string.autobackup_no_folder)),
                style = MaterialTheme.typography.bodyMedium
            )
            TextButton(onClick = onChooseFolder) { Text(stringResource(id = R.string.autobackup_choose)) }

            // Nothing is shown when lastRun is null or its timestamp is null, zero or negative.
            lastRun?.let { (status, ts) ->
                if (ts != null && ts > 0) {
                    // The pattern is fixed, e.g. 1700000000000 ms in UTC gives "14/11/2023 22:13";
                    // the result depends on the device time zone.
                    val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                    val dateStr = fmt.format(Date(ts))
                    // Any status other than exactly "ok" is shown as a failure, in the error
                    // colour.
                    val text = if (status == "ok")
                        context.getString(R.string.autobackup_last_ok, dateStr)
                    else
                        context.getString(R.string.autobackup_last_fail, dateStr)
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (status == "ok") MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.error
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = keepStr,
                    onValueChange = { keepStr = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text(stringResource(id = R.string.autobackup_keep_label)) }
                )
                // toIntOrNull after trim: "12" gives 12 and " 5 " gives 5, but "" or "abc" give
                // null, so nothing is saved and no message appears.
                Button(onClick = {
                    val n = keepStr.trim().toIntOrNull()
                    if (n != null) {
                        CoroutineScope(Dispatchers.IO).launch {
                            container.settings.setAutoBackupKeep(n)
                            // onMessage must be called on the main thread, so the confirmation
                            // switches back from IO after the save finishes.
                            withContext(Dispatchers.Main) {
                                onMessage(context.getString(R.string.saved))
                            }
                        }
                    }
                }) { Text(stringResource(id = R.string.save)) }
            }
        }
    }
}

// Nom lisible du dossier SAF : « content://…/tree/primary%3ADocuments%2FLanteVik » donne
// « Documents/LanteVik » ; la racine d'un volume garde son identifiant (« primary: »).
private fun folderDisplayName(treeUri: String): String {
    // Uri.parse decodes the last path segment, so "%3A" and "%2F" become ":" and "/"; if there is
    // no segment, the raw URI string is shown.
    val docId = Uri.parse(treeUri).lastPathSegment ?: return treeUri
    // An ID with no colon is kept whole, because substringAfter returns the whole string when the
    // delimiter is missing.
    return docId.substringAfter(':').ifEmpty { docId }
}
