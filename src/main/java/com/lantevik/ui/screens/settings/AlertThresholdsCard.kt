/*
 * Lets the user edit four alert thresholds as text, then checks and saves them. Each field starts
 * from the matching value in the incoming Alerts.Thresholds. When Save is pressed, all four texts
 * go through parseThreshold. The save is refused if any non-blank field fails to parse or the new
 * Thresholds is not coherent. Otherwise it is written to container.settings on an IO coroutine,
 * AlertNotifier.checkNow is called, and a saved message is sent to onMessage.
 */
package com.lantevik.ui.screens.settings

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lantevik.AppContainer
import com.lantevik.R
import com.lantevik.pk.Alerts
import com.lantevik.reminder.AlertNotifier
import com.lantevik.ui.LocalAppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AlertThresholdsCard(alertThresholds: Alerts.Thresholds, onMessage: (String) -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Keying remember on the stored value throws away typed text and fills the field again
    // whenever that value changes. A null threshold shows as an empty field.
    var e2HighText by remember(alertThresholds.e2High) { mutableStateOf(alertThresholds.e2High?.let { formatDouble(it) } ?: "") }
    var e2LowText by remember(alertThresholds.e2Low) { mutableStateOf(alertThresholds.e2Low?.let { formatDouble(it) } ?: "") }
    var tHighText by remember(alertThresholds.tHigh) { mutableStateOf(alertThresholds.tHigh?.let { formatDouble(it) } ?: "") }
    var tLowText by remember(alertThresholds.tLow) { mutableStateOf(alertThresholds.tLow?.let { formatDouble(it) } ?: "") }
    // Validation message. Null hides the error text below the fields.
    var alertError by remember { mutableStateOf<String?>(null) }

    Card(modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
        Text(stringResource(R.string.alert_section), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.alert_hint),
             color = MaterialTheme.colorScheme.onSurfaceVariant,
             style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = e2HighText, onValueChange = { e2HighText = it }, modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.alert_e2_high)) })
            OutlinedTextField(value = e2LowText, onValueChange = { e2LowText = it }, modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.alert_e2_low)) })
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = tHighText, onValueChange = { tHighText = it }, modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.alert_t_high)) })
            OutlinedTextField(value = tLowText, onValueChange = { tLowText = it }, modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.alert_t_low)) })
        }
        alertError?.let { err ->
            Spacer(Modifier.height(4.dp))
            Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
        // A blank field and an unreadable one both parse to null, so the check looks for non-blank
        // text to tell them apart. For example, "abc" blocks the save, while "" just means no
        // threshold.
        Button(onClick = {
            val parsed = listOf(e2HighText, e2LowText, tHighText, tLowText)
            val hadInvalidSyntax = parsed.any { it.trim().isNotEmpty() && parseThreshold(it) == null }
            val next = Alerts.Thresholds(
                parseThreshold(e2HighText), parseThreshold(e2LowText),
                parseThreshold(tHighText), parseThreshold(tLowText),
            )
            if (hadInvalidSyntax || !next.isCoherent) {
                // Nothing is saved, and the fields keep what the user typed so it can be
                // corrected.
                alertError = context.getString(R.string.alert_invalid)
                return@Button
            }
            alertError = null
            CoroutineScope(Dispatchers.IO).launch {
                // checkNow runs only after setAlertThresholds returns in this same coroutine, so
                // it is called once the new thresholds have been handed to settings.
                container.settings.setAlertThresholds(next)
                AlertNotifier.checkNow(context)
                // onMessage is called on the main dispatcher, not on the IO thread that did the
                // save.
                withContext(Dispatchers.Main) { onMessage(context.getString(R.string.saved)) }
            }
        }) { Text(stringResource(R.string.save_thresholds)) }
    } }
}

// Accepts a comma as decimal separator; blank input means no threshold.
internal fun parseThreshold(s: String): Double? {
    val t = s.trim().replace(',', '.'); return if (t.isEmpty()) null else t.toDoubleOrNull()
}
