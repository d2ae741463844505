/*
 * Holds the low and high bounds as raw text, checks both when Save is pressed and writes them as
 * one pair to the settings store off the main thread. It then reports a saved message through
 * onMessage. The text states are seeded again only when a stored bound changes. targetError keeps
 * the latest rejection until a later Save passes both checks. The error is set from resources on
 * the click and is not computed from the fields, so editing the text does not hide it.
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

import com.lantevik.R
import com.lantevik.ui.LocalAppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits the E2 trough target range (low and high) and saves both bounds together. A range with a
 * missing or unreadable bound, or with high not above low, is refused and nothing is saved.
 */
@Composable
fun TroughTargetCard(target: Pair<Double, Double>?, onMessage: (String) -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Keyed on the stored bounds, so typed edits survive other recompositions. No target shows as
    // empty fields.
    var lowText by remember(target?.first) { mutableStateOf(target?.first?.let { formatDouble(it) } ?: "") }
    var highText by remember(target?.second) { mutableStateOf(target?.second?.let { formatDouble(it) } ?: "") }
    // Not keyed on the target, so a shown message outlives a new stored value until Save is
    // pressed again.
    var targetError by remember { mutableStateOf<String?>(null) }

    Card(modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
        Text(stringResource(R.string.trough_target_section), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.trough_target_hint),
             color = MaterialTheme.colorScheme.onSurfaceVariant,
             style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = lowText, onValueChange = { lowText = it }, modifier = Modifier.weight(1f),
                singleLine = true, label = { Text(stringResource(R.string.trough_target_low)) })
            OutlinedTextField(value = highText, onValueChange = { highText = it }, modifier = Modifier.weight(1f),
                singleLine = true, label = { Text(stringResource(R.string.trough_target_high)) })
        }
        targetError?.let { err ->
            Spacer(Modifier.height(4.dp))
            Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
        // A comma is read as a decimal point. The fields keep the typed text on rejection so it can
        // be corrected.
        Button(onClick = {
            val low = parseThreshold(lowText)
            val high = parseThreshold(highText)
            if (low == null || high == null) {
                targetError = context.getString(R.string.trough_target_incomplete)
                return@Button
            }
            // Same rule as a backup's trough target on import: high strictly above low.
            if (high <= low) {
                targetError = context.getString(R.string.trough_target_invalid)
                return@Button
            }
            targetError = null
            CoroutineScope(Dispatchers.IO).launch {
                container.settings.setTroughTarget(low to high)
                // The caller receives the message on the main thread, not on an IO worker.
                withContext(Dispatchers.Main) { onMessage(context.getString(R.string.saved)) }
            }
        }) { Text(stringResource(R.string.save)) }
    } }
}
