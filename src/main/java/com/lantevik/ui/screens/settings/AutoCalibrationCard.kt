/*
 * Renders a settings card with a title, a switch and a hint for automatic calibration. The switch
 * is controlled: its checked state comes only from the autoCalibrate parameter. A toggle writes
 * the new value through the container's settings in the background, so the switch moves only after
 * the caller recomposes with the new flag.
 */
package com.lantevik.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lantevik.R
import com.lantevik.ui.LocalAppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun AutoCalibrationCard(autoCalibrate: Boolean) {
    // The container comes from the LocalAppContainer composition local, so it is whatever
    // container the surrounding composition provides.
    val container = LocalAppContainer.current

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    stringResource(R.string.auto_calibrate),
                    style = MaterialTheme.typography.titleMedium
                )

                Switch(
                    checked = autoCalibrate,
                    onCheckedChange = { checked ->
                        CoroutineScope(Dispatchers.IO).launch {
                            // Each toggle starts a fresh scope on Dispatchers.IO that is not tied
                            // to the composition, so leaving the screen does not cancel the write.
                            container.settings.setAutoCalibrate(checked)
                        }
                    }
                )
            }

            // The hint sits under the title row in a muted colour.
            Text(
                text = stringResource(R.string.auto_calibrate_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
