/*
 * Draws a card with the log title, its line count and two buttons. The card keeps no state of its
 * own, so the count and both actions belong to the caller. After a clear, or after new log lines,
 * the text changes only when the caller passes a new lineCount.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lantevik.R

/**
 * Diagnostic log: line count, export and clear. The count is passed in, so it changes only when
 * the caller refreshes it.
 */
@Composable
fun LogsCard(lineCount: Int, onExport: () -> Unit, onClear: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(stringResource(R.string.logs_section), style = MaterialTheme.typography.titleMedium)
            // The count is passed as the format argument of logs_count, so a count of 12 shows
            // that resource's text with 12 in it.
            Text(
                stringResource(R.string.logs_count, lineCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Export is the filled primary button and clear is the outlined one. The card runs
                // neither action itself and asks for no confirmation before onClear.
                Button(onClick = onExport) { Text(stringResource(R.string.logs_export)) }
                OutlinedButton(onClick = onClear) { Text(stringResource(R.string.logs_clear)) }
            }
        }
    }
}
