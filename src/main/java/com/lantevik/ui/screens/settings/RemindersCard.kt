/*
 * Reads once whether the app may schedule exact alarms and shows either a plain confirmation or an
 * error-coloured warning. When the permission is missing, it offers a button that launches the
 * system exact-alarm screen for this package. That launch's result callback reads the permission
 * again into canExact. canExact is the card's only state and drives both the text and whether the
 * button appears, so coming back from the system screen updates the card with no other hook.
 */
package com.lantevik.ui.screens.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lantevik.R
import com.lantevik.reminder.AlarmScheduler

/**
 * Shows whether exact alarms are allowed for dose reminders and, when they are not, opens the
 * system screen that grants them.
 */
@Composable
fun RemindersCard() {
    val context = LocalContext.current
    // remember keeps one scheduler across recompositions. canExact's first value is read once, on
    // first composition, and afterwards only the launcher callback changes it. A permission
    // changed by any other route shows only after the card leaves composition and returns.
    val scheduler = remember { AlarmScheduler(context) }
    var canExact by remember { mutableStateOf(scheduler.canScheduleExact()) }
    // Read again when the user comes back from the system screen, whatever was chosen there.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { canExact = scheduler.canScheduleExact() }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(stringResource(R.string.reminders_section), style = MaterialTheme.typography.titleMedium)
            // Without the permission, reminders fall back to inexact alarms that may fire late.
            Text(
                stringResource(if (canExact) R.string.exact_alarm_ok else R.string.exact_alarm_needed),
                style = MaterialTheme.typography.bodyMedium,
                color = if (canExact) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            )
            // Once canExact becomes true the button is removed, so the card never offers a way
            // back to the system screen.
            if (!canExact) {
                // canScheduleExact is true below Android 12, so this screen is only asked for where
                // it exists.
                TextButton(onClick = {
                    permissionLauncher.launch(
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + context.packageName)
                        )
                    )
                }) { Text(stringResource(R.string.grant_exact_alarm)) }
            }
        }
    }
}
