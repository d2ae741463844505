/*
 * Settings card that shows three text fields seeded from the given TConfig and stores a new
 * TConfig in two ways: from the typed values, or from a calibration over stored lab results,
 * treatments and dose logs. Both buttons do their storage work on an IO coroutine and then report
 * back through onMessage on the main thread.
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
import androidx.compose.material3.OutlinedButton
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
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.pk.TConfig
import com.lantevik.ui.LocalAppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Karte für das T-Modell: Grundwert, Boden und k bearbeiten, speichern oder aus Laborwerten kalibrieren. */
@Composable
fun TModelCard(
    tConfig: TConfig,
    onMessage: (String) -> Unit
) {
    val container = LocalAppContainer.current
    val repo = container.repository
    val context = LocalContext.current

    // Each remember is keyed on its own config value. When the saved value changes, for example
    // after calibration, the field resets to the new formatted number and any unsaved edit in that
    // field is dropped.
    var tBaseText by remember(tConfig.base) { mutableStateOf(formatDouble(tConfig.base)) }
    var tFloorText by remember(tConfig.floor) { mutableStateOf(formatDouble(tConfig.floor)) }
    var tKText by remember(tConfig.k) { mutableStateOf(formatDouble(tConfig.k)) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(stringResource(R.string.t_model_title), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.t_model_hint),
                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(tBaseText, { tBaseText = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.t_base_label)) })
                OutlinedTextField(tFloorText, { tFloorText = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.t_floor_label)) })
                OutlinedTextField(tKText, { tKText = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.t_k_label)) })
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Commas become dots, so "0,35" parses as 0.35. If any of the three fields fails
                // to parse, the click returns early: nothing is saved and no message is shown.
                Button(onClick = {
                    val b = tBaseText.replace(',', '.').toDoubleOrNull() ?: return@Button
                    val f = tFloorText.replace(',', '.').toDoubleOrNull() ?: return@Button
                    val k = tKText.replace(',', '.').toDoubleOrNull() ?: return@Button
                    CoroutineScope(Dispatchers.IO).launch {
                        // The three parsed numbers go to the TConfig constructor in the order
                        // base, floor, k.
                        container.settings.setTConfig(TConfig(b, f, k))
                        // The message is sent only after setTConfig returns, and it is switched to
                        // the main thread before onMessage runs.
                        withContext(Dispatchers.Main) { onMessage(context.getString(R.string.saved)) }
                    }
                }) { Text(stringResource(R.string.save)) }
                // Calibration starts from the tConfig this card received, not from the text
                // fields, so unsaved edits are ignored.
                OutlinedButton(onClick = {
                    CoroutineScope(Dispatchers.IO).launch {
                        // Only lab results whose marker is "T", compared case-insensitively, are
                        // kept, so "t" also matches.
                        val labs = repo.allLabResultsOnce().filter { it.marker.equals("T", true) }
                        val treats = repo.allTreatmentsOnce()
                        val doses = repo.allDoseLogsOnce()
                        // When the engine returns null, the coroutine ends here, so nothing is
                        // stored and no message appears.
                        val newCfg = PharmacokineticEngine.computeTConfigCalibration(labs, treats, doses, tConfig) ?: return@launch
                        container.settings.setTConfig(newCfg)
                        withContext(Dispatchers.Main) { onMessage(context.getString(R.string.t_calibrated)) }
                    }
                }) { Text(stringResource(R.string.t_calibrate)) }
            }
        }
    }
}
