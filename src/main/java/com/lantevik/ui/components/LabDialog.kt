/*
 * Shows a Compose alert dialog that either edits one stored LabResult or creates new E2 and
 * testosterone readings, choosing the mode by whether an existing result is passed. All field
 * values live in remembered Compose state, and the OK button's enabled flag is recomputed from
 * that state on every recomposition. On confirm, the text fields are parsed, with a comma accepted
 * as the decimal point. The results then go to either the edit callback or the create callback, so
 * the caller owns all saving. formatLabValue turns a stored double back into the text shown in the
 * edit field.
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
import androidx.compose.material3.HorizontalDivider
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
import com.lantevik.data.model.LabResult
import java.time.LocalDateTime

/**
 * Lab analysis dialog.
 *  - create mode (existing == null): E2 + Testosterone in a single entry
 *  - edit mode   (existing != null): single marker / value / unit
 *
 * onConfirmCreate(e2, t, dtMs, notes) — either e2 or t can be null (but not both at once)
 * onConfirmEdit(lab)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LabDialog(
    existing: LabResult?,
    onDismiss: () -> Unit,
    onConfirmCreate: (e2: LabValue?, t: LabValue?, dtMs: Long, notes: String?) -> Unit,
    onConfirmEdit: (LabResult) -> Unit
) {
    // Decided once per composition from the argument, so the same dialog flips between layouts if
    // the caller swaps existing between null and a result.
    val isEdit = existing != null
    val markerSuggestions = listOf("E2", "T", "PRL")
    val unitSuggestions   = listOf("pg/mL", "ng/mL", "ng/dL", "ng/L", "nmol/L", "mIU/L")

    // State keyed on existing is rebuilt when a different result is passed, so fields reload
    // instead of keeping the previous entry's edits. A stored "e2" marker shows as "E2".
    var marker    by remember(existing) { mutableStateOf(existing?.marker?.uppercase() ?: "E2") }
    // Menu-open flags are not keyed, so an open menu stays open across a change of existing.
    var markerExp by remember { mutableStateOf(false) }
    var valueText by remember(existing) {
        // Shows stored numbers without trailing zeros, for example 40.0 as "40" and 2.5 as "2.5".
        mutableStateOf(existing?.let { formatLabValue(it.value) } ?: "")
    }
    var unit      by remember(existing) { mutableStateOf(existing?.unit ?: "pg/mL") }
    var unitExp   by remember { mutableStateOf(false) }
    // Create-mode fields are never keyed on existing, so they start empty with E2 in pg/mL and T
    // in ng/mL, and keep their text while the dialog stays composed.
    var e2Text    by remember { mutableStateOf("") }
    var e2Unit    by remember { mutableStateOf("pg/mL") }
    var e2ExpUnit by remember { mutableStateOf(false) }
    var tText     by remember { mutableStateOf("") }
    var tUnit     by remember { mutableStateOf("ng/mL") }
    var tExpUnit  by remember { mutableStateOf(false) }
    var dateTime  by remember(existing) {
        // New entries default to the moment of first composition, not the moment OK is pressed.
        mutableStateOf(existing?.let { localDateTimeFromMs(it.timestamp) } ?: LocalDateTime.now())
    }
    var notes by remember(existing) { mutableStateOf(existing?.notes ?: "") }

    val canConfirm = if (isEdit)
        valueText.replace(',', '.').toDoubleOrNull() != null
    else {
        e2Text.replace(',', '.').toDoubleOrNull() != null ||
        tText.replace(',', '.').toDoubleOrNull() != null
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (isEdit) R.string.edit_lab else R.string.add_lab)) },
        text  = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {

                if (isEdit) {
                    // ── Modalità edit: marker + value + unit singoli ─────────────────
                    ExposedDropdownMenuBox(
                        expanded = markerExp,
                        onExpandedChange = { markerExp = it }
                    ) {
                        // The field accepts free text; the suggestions only overwrite it, so
                        // markers outside the list can be saved.
                        OutlinedTextField(
                            value = marker,
                            onValueChange = { marker = it },
                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                            label = { Text("Marker") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(markerExp) }
                        )
                        ExposedDropdownMenu(
                            expanded = markerExp,
                            onDismissRequest = { markerExp = false }
                        ) {
                            markerSuggestions.forEach { s ->
                                DropdownMenuItem(
                                    text = { Text(s) },
                                    onClick = { marker = s; markerExp = false }
                                )
                            }
                        }
                    }

                    OutlinedTextField(
                        value = valueText, onValueChange = { valueText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Value") }
                    )

                    // Units are free text too; the shared unitSuggestions list only offers
                    // shortcuts.
                    ExposedDropdownMenuBox(expanded = unitExp, onExpandedChange = { unitExp = it }) {
                        OutlinedTextField(
                            value = unit, onValueChange = { unit = it },
                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                            label = { Text("Unit") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(unitExp) }
                        )
                        ExposedDropdownMenu(expanded = unitExp, onDismissRequest = { unitExp = false }) {
                            unitSuggestions.forEach { s ->
                                DropdownMenuItem(text = { Text(s) }, onClick = { unit = s; unitExp = false })
                            }
                        }
                    }

                } else {
                    // ── Modalità create: due campi E2 + Testosteron ──────────────────
                    OutlinedTextField(
                        value = e2Text, onValueChange = { e2Text = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("E2") },
                        supportingText = { Text("Optional") }
                    )
                    // The E2 unit is kept even when the E2 value is empty; it is only used if the
                    // value parses.
                    ExposedDropdownMenuBox(expanded = e2ExpUnit, onExpandedChange = { e2ExpUnit = it }) {
                        OutlinedTextField(
                            value = e2Unit, onValueChange = { e2Unit = it },
                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                            label = { Text("E2 unit") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(e2ExpUnit) }
                        )
                        ExposedDropdownMenu(expanded = e2ExpUnit, onDismissRequest = { e2ExpUnit = false }) {
                            unitSuggestions.forEach { s ->
                                DropdownMenuItem(text = { Text(s) }, onClick = { e2Unit = s; e2ExpUnit = false })
                            }
                        }
                    }

                    // Separates the E2 pair from the testosterone pair visually.
                    HorizontalDivider()

                    OutlinedTextField(
                        value = tText, onValueChange = { tText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Testosterone") },
                        supportingText = { Text("Optional") }
                    )
                    // The T unit has its own state so it can differ from the E2 unit, starting at
                    // ng/mL.
                    ExposedDropdownMenuBox(expanded = tExpUnit, onExpandedChange = { tExpUnit = it }) {
                        OutlinedTextField(
                            value = tUnit, onValueChange = { tUnit = it },
                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                            label = { Text("T unit") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(tExpUnit) }
                        )
                        ExposedDropdownMenu(expanded = tExpUnit, onDismissRequest = { tExpUnit = false }) {
                            unitSuggestions.forEach { s ->
                                DropdownMenuItem(text = { Text(s) }, onClick = { tUnit = s; tExpUnit = false })
                            }
                        }
                    }
                }

                // Used in both modes, so the chosen date and time is saved for edits and for new
                // entries alike.
                DateTimeField(
                    label = stringResource(R.string.lab_date),
                    value = dateTime,
                    onChange = { dateTime = it },
                    modifier = Modifier
                )

                // Notes are shared by both modes and are passed along with whatever the user
                // confirms.
                OutlinedTextField(
                    value = notes, onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notes") }
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = canConfirm,
                onClick = {
                    if (isEdit && existing != null) {
                        // The button is disabled unless this parse succeeds, so the early return
                        // only guards a click that races a state change.
                        val v = valueText.replace(',', '.').toDoubleOrNull() ?: return@TextButton
                        // copy keeps every field of the stored result except those listed. " e2 "
                        // becomes "E2", and blank notes become null.
                        onConfirmEdit(
                            existing.copy(
                                marker = marker.trim().uppercase(),
                                value  = v,
                                unit   = unit.trim(),
                                timestamp = msFromLocalDateTime(dateTime),
                                notes  = notes.ifBlank { null }
                            )
                        )
                    } else {
                        // Each reading is built only when its text parses; otherwise that slot is
                        // null. With E2 "35" and T empty, the callback gets LabValue(35.0,
                        // "pg/mL") and null. Notes go through as typed, so an empty string stays a
                        // string here.
                        onConfirmCreate(
                            e2Text.replace(',', '.').toDoubleOrNull()
                                ?.let { LabValue(it, e2Unit.trim()) },
                            tText.replace(',', '.').toDoubleOrNull()
                                ?.let { LabValue(it, tUnit.trim()) },
                            msFromLocalDateTime(dateTime),
                            notes
                        )
                    }
                }
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Whole numbers are detected by a round trip through Long: 40.0 gives "40". Other values are
 * rounded to three decimals and trailing zeros stripped: 2.5 formats as "2.500", then becomes
 * "2.5", and 1.23456 becomes "1.235". String.format uses the default locale, so the decimal
 * separator can be a comma, which the dialog's parsing accepts.
 */
fun formatLabValue(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString()
    else String.format("%.3f", v).trimEnd('0').trimEnd('.')
