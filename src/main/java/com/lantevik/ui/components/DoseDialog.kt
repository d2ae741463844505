/*
 * Shows a Material 3 dialog for logging a new dose or editing an existing DoseLog, with a
 * treatment picker, an optional ester override, the amount, the time and notes. Each field lives
 * in remembered Compose state, keyed so it starts over when the edited dose, the selected
 * treatment or the list's emptiness changes. Save parses the amount text and passes the values
 * either to onConfirmCreate or, as a modified copy of the existing log, to onConfirmEdit. The
 * helpers esterLabel and formatDose build the text shown in the menus.
 */
package com.lantevik.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lantevik.R
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Esters
import com.lantevik.data.model.Treatment
import java.time.LocalDateTime

/**
 * One dialog used for both adding a new dose ([existing] == null) and editing
 * an existing one ([existing] != null).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoseDialog(
    treatments: List<Treatment>,
    preselectedTreatmentId: Long? = null,
    existing: DoseLog? = null,
    onDismiss: () -> Unit,
    onConfirmCreate: (Treatment, Double, Long, String?, String?) -> Unit,
    onConfirmEdit: (DoseLog) -> Unit
) {
    val isEdit = existing != null

    // Start from the edited dose's treatment, then the preselected ID (only if it is in the list),
    // then the first treatment, again once the list stops being empty (it arrives after the first
    // frame on a cold start). An edited dose whose treatment is not in the list leaves selected
    // null, and Save then does nothing.
    var selectedId by remember(existing, preselectedTreatmentId, treatments.isEmpty()) {
        mutableStateOf(
            existing?.treatmentId
                ?: preselectedTreatmentId?.takeIf { id -> treatments.any { it.id == id } }
                ?: treatments.firstOrNull()?.id
        )
    }
    // Resolved again on every recomposition, and null whenever selectedId matches no treatment in
    // the current list. Every null-safe access below depends on this.
    val selected = treatments.firstOrNull { it.id == selectedId }
    // Keyed on selected, so picking another treatment resets the amount to that treatment's
    // default dose. When editing, the dose's own amount always wins. The amount is shown in full
    // (not through formatDose, which keeps one decimal), so 0.05 is saved back as 0.05.
    var amountText by remember(selected, existing) {
        // Example: a default of 2.0 becomes "2.0" and then "2", while 0.05 stays "0.05". With no
        // dose and no selection the field starts as "0".
        mutableStateOf((existing?.doseAmount ?: selected?.doseAmount ?: 0.0).toString().removeSuffix(".0"))
    }
    // Keyed only on existing, so switching treatment keeps the chosen time. A new dose starts at
    // the current local time.
    var dateTime by remember(existing) {
        mutableStateOf(existing?.timestamp?.let { localDateTimeFromMs(it) } ?: LocalDateTime.now())
    }
    var notes by remember(existing) { mutableStateOf(existing?.notes ?: "") }
    // The override is kept only while the selected treatment is the edited dose's own treatment.
    // Otherwise, and for every new dose, it is null, which stands for the treatment's default
    // ester.
    var esterOverride by remember(existing, selected) {
        mutableStateOf(existing?.esterType?.takeIf { selected?.id == existing.treatmentId })
    }

    // The menu open flags have no keys, so they keep their state across selection changes.
    var expanded by remember { mutableStateOf(false) }
    var esterExpanded by remember { mutableStateOf(false) }

    // With no treatments the form is never built, so Save cannot run. The user only gets an OK
    // button that dismisses.
    if (treatments.isEmpty()) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) } },
            title = { Text(stringResource(R.string.add_dose)) },
            text = { Text(stringResource(R.string.no_treatments)) }
        )
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val t = selected ?: return@TextButton
                val amount = amountText.replace(',', '.').toDoubleOrNull() ?: return@TextButton
                if (isEdit && existing != null) {
                    onConfirmEdit(
                        existing.copy(
                            treatmentId = t.id,
                            timestamp = msFromLocalDateTime(dateTime),
                            doseAmount = amount,
                            notes = notes.takeIf { it.isNotBlank() },
                            esterType = esterOverride
                        )
                    )
                } else {
                    // The create path gets the time as epoch milliseconds from
                    // msFromLocalDateTime, the same conversion the edit path uses.
                    onConfirmCreate(t, amount, msFromLocalDateTime(dateTime), notes.takeIf { it.isNotBlank() }, esterOverride)
                }
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(if (isEdit) R.string.edit_dose else R.string.add_dose)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Treatment picker
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                    OutlinedTextField(
                        value = selected?.name ?: "",
                        onValueChange = {},
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        readOnly = true,
                        label = { Text(stringResource(R.string.treatment)) },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                        }
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        treatments.forEach { t ->
                            DropdownMenuItem(
                                text = { Text("${t.name} · ${formatDose(t.doseAmount)} ${t.doseUnit}") },
                                onClick = {
                                    selectedId = t.id
                                    esterOverride = null
                                    expanded = false
                                }
                            )
                        }
                    }
                }

                // Ester picker (profile-model treatments only)
                if (selected?.usesProfileModel == true) {
                    ExposedDropdownMenuBox(expanded = esterExpanded, onExpandedChange = { esterExpanded = it }) {
                        // With no override the field shows the default label built from the
                        // treatment's own esterType.
                        val esterText = esterOverride?.let(::esterLabel)
                            ?: stringResource(R.string.ester_default, selected.esterType)
                        OutlinedTextField(
                            value = esterText,
                            onValueChange = {},
                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                            readOnly = true,
                            label = { Text(stringResource(R.string.ester)) },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = esterExpanded)
                            }
                        )
                        ExposedDropdownMenu(expanded = esterExpanded, onDismissRequest = { esterExpanded = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.ester_default, selected.esterType)) },
                                onClick = { esterOverride = null; esterExpanded = false }
                            )
                            // The offered esters depend on the selected treatment's pkModel. The
                            // default entry above always comes first and maps back to null.
                            for (e in Esters.choicesForModel(selected.pkModel)) {
                                DropdownMenuItem(
                                    text = { Text(esterLabel(e)) },
                                    onClick = { esterOverride = e; esterExpanded = false }
                                )
                            }
                        }
                    }
                }

                // Free text that is validated only when Save is pressed, so partial input such as
                // "2." can be typed without being rejected.
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.dose_amount) + (selected?.let { " (${it.doseUnit})" } ?: "")) }
                )

                DateTimeField(
                    label = stringResource(R.string.dose_time),
                    value = dateTime,
                    onChange = { dateTime = it },
                    modifier = Modifier
                )

                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.notes)) }
                )
            }
        }
    )
}

/**
 * Known ester codes map to readable names, and any other code is shown as-is. ECS shares the EC
 * prefix and differs only in the suspension wording.
 */
private fun esterLabel(ester: String): String = when (ester) {
    "EC" -> "EC — cypionate (oil)"
    "ECS" -> "EC — cypionate (suspension)"
    "EEN" -> "EEn — enanthate"
    "EU" -> "EU — undecylate"
    "EV" -> "EV — valerate"
    "EB" -> "EB — benzoate"
    "PEP" -> "PEP — polyestradiol phosphate"
    else -> ester
}

/**
 * Whole values drop the fraction, so 3.0 gives "3". Others are rounded half-up to one decimal in
 * the default locale: 2.25 gives "2.3" and 0.05 gives "0.1", with a comma as the separator in some
 * locales.
 */
fun formatDose(d: Double): String =
    if (d == d.toLong().toDouble()) d.toLong().toString() else String.format("%.1f", d)
