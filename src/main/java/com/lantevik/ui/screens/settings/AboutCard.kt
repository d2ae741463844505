/*
 * Shows a full-width card of app information: a title, a version line, a button that opens an
 * external releases page through a view intent, and two muted text blocks. All text comes from
 * string resources, and some of it is formatted with literal arguments.
 */
package com.lantevik.ui.screens.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lantevik.R

@Composable
fun AboutCard() {
    // The context is captured during composition because the click lambda is not composable and
    // cannot read LocalContext itself.
    val context = LocalContext.current
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(stringResource(R.string.about_title), style = MaterialTheme.typography.titleMedium)
            // The version is a literal format argument, so it has to be edited here by hand.
            Text(stringResource(R.string.settings_version, "1.13.0"), style = MaterialTheme.typography.bodyMedium)
            // The button label gets its own literal argument, separate from the URI in the intent,
            // so the two must be kept in step.
            TextButton(onClick = {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://forge.example/app/releases")
                    )
                )
            }) { Text(stringResource(R.string.about_github, "forge.example/app")) }
            // The last two texts use onSurfaceVariant and labelMedium so they read as fine print
            // beneath the main lines.
            Text(stringResource(R.string.disclaimer), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(
                stringResource(R.string.models_credit),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
