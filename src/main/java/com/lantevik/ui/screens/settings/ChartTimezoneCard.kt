/*
 * Shows a settings card for entering a chart timezone ID, checks it on save and stores it through
 * container.settings on the IO dispatcher. The field text starts from chartTimezone, and an error
 * line appears under the field while tzError is set. Save trims the input, rejects IDs that
 * resolve to GMT, stores null for blank input, and then reports the saved message on the main
 * thread. The default button clears the field and stores null directly, without validation.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lantevik.R
import com.lantevik.ui.LocalAppContainer
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ChartTimezoneCard(
    chartTimezone: String?,
    onMessage: (String) -> Unit,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Keyed on chartTimezone, so the typed text resets to the new stored value whenever the caller
    // passes a different one. A null value shows as an empty field.
    val tzText = remember(chartTimezone) {
        mutableStateOf(chartTimezone ?: "")
    }
    // Not keyed, so an error message stays visible even if chartTimezone changes. Only a
    // successful save or a reset clears it.
    val tzError = remember { mutableStateOf<String?>(null) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = stringResource(R.string.timezone_section),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.timezone_hint),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = tzText.value,
                onValueChange = { tzText.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(R.string.timezone_hint)) },
                placeholder = { Text(TimeZone.getDefault().id) },
            )
            tzError.value?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(
                    onClick = {
                        val trimmed = tzText.value.trim()
                        val ok = trimmed.isEmpty() || run {
                            try {
                                val tz = TimeZone.getTimeZone(trimmed)
                                // getTimeZone never throws for unknown ids; it returns GMT.
                                // An unknown id would otherwise silently masquerade as GMT.
                                !(tz.id.equals("GMT", ignoreCase = true) &&
                                    !trimmed.equals("GMT", ignoreCase = true))
                            } catch (_: Exception) { false }
                        }
                        if (!ok) {
                            // Uses context.getString because stringResource can only be called
                            // during composition, not inside a click handler.
                            tzError.value = context.getString(R.string.timezone_invalid)
                            // Returns before any write, so an invalid entry never reaches
                            // settings.
                            return@Button
                        }
                        tzError.value = null
                        CoroutineScope(Dispatchers.IO).launch {
                            // Passes the already trimmed text, so a blank entry stores the same
                            // null that the default button writes.
                            container.settings.setChartTimezone(trimmed.ifBlank { null })
                            // The message is reported only after the write call returns, and
                            // onMessage is always called on the main thread.
                            withContext(Dispatchers.Main) { onMessage(context.getString(R.string.saved)) }
                        }
                    },
                ) { Text(stringResource(R.string.settings_save)) }
                OutlinedButton(
                    onClick = {
                        tzText.value = ""
                        tzError.value = null
                        CoroutineScope(Dispatchers.IO).launch {
                            container.settings.setChartTimezone(null)
                            withContext(Dispatchers.Main) { onMessage(context.getString(R.string.saved)) }
                        }
                    },
                ) { Text(stringResource(R.string.timezone_use_default)) }
            }
        }
    }
}
