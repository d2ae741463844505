/*
 * Shows blood-test results as one card per draw time, with a card above them that recommends when
 * to take the next draw. Lab rows from the repository are grouped by timestamp with
 * groupLabsForDisplay, and each group's notes are merged by labNotesForDisplay. LabsScreen
 * collects treatments, dose logs, labs and settings as state. On a background dispatcher it
 * computes an optional auto-calibrated profile and then the draw recommendation, and it redoes
 * both when an input changes or a minute passes. Tapping a card edits a lab, long-pressing deletes
 * the whole draw, and the floating button creates one; every write runs in a fresh IO coroutine.
 */
package com.lantevik.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lantevik.R
import com.lantevik.data.model.LabResult
import com.lantevik.pk.LabTiming
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.pk.TConfig
import com.lantevik.ui.LocalAppContainer
import com.lantevik.ui.components.LabDialog
import com.lantevik.ui.components.formatLabValue
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Groups labs by draw time (newest first), E2 before T inside each draw. */
fun groupLabsForDisplay(labs: List<LabResult>): List<Pair<Long, List<LabResult>>> {
    // Rows sharing an exact timestamp form one draw. Within a draw, the marker is upper-cased
    // before ranking, so "e2" and "E2" both rank first. Unknown markers go last, and sortedBy is
    // stable, so equal ranks keep repository order.
    val grouped = labs.groupBy { it.timestamp }.map { (ts, list) ->
        ts to list.sortedBy { lab ->
            when (lab.marker.uppercase()) {
                "E2" -> 0
                "T" -> 1
                else -> 2
            }
        }
    }
    // Timestamps are unique after groupBy, so the sort order is fully defined. Example: rows at
    // 100 (T, E2) and 200 (E2) give [(200, [E2]), (100, [E2, T])].
    return grouped.sortedByDescending { it.first }
}

/** Distinct notes of a draw; prefixed with the marker only when they differ. */
fun labNotesForDisplay(group: List<LabResult>): List<String> {
    // Null or blank notes are dropped, and the rest are trimmed before comparing. As a result,
    // "fasting" and " fasting " count as the same note.
    val lignes = group.mapNotNull { lab ->
        lab.notes?.takeIf { it.isNotBlank() }?.let { lab.marker.uppercase() to it.trim() }
    }
    // A draw with no usable notes yields an empty list, which the card uses to hide the notes
    // line.
    if (lignes.isEmpty()) return emptyList()
    // distinctBy keeps the first marker seen for each note text. With E2 "a", T "a" and a third
    // row "b", only E2's "a" survives, next to the "b" entry.
    val uniques = lignes.distinctBy { it.second }
    // Example: E2 "x" and T "x" collapse to ["x"], with no prefix. E2 "x" and T "y" give ["E2 :
    // x", "T : y"].
    return if (uniques.size == 1) {
        listOf(uniques[0].second)
    } else {
        uniques.map { (marker, note) -> "$marker : $note" }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun LabsScreen() {
    // The container comes from the composition local, so this screen must be composed under a
    // provider of LocalAppContainer.
    val container = LocalAppContainer.current
    val repo = container.repository

    // All three flows start as empty lists. Until they emit, the list shows the no-data text and
    // the recommendation is null.
    val treatments by repo.allTreatments.collectAsState(initial = emptyList())
    val doseLogs by repo.allDoseLogs.collectAsState(initial = emptyList())
    val labs by repo.allLabResults.collectAsState(initial = emptyList())
    // Only one of these dialog states is normally non-null at a time. A tap sets labToEdit or
    // labGroupToPick, and a long press sets labGroupToDelete.
    var showLabDialog by remember { mutableStateOf(false) }
    var labToEdit by remember { mutableStateOf<LabResult?>(null) }
    var labGroupToDelete by remember { mutableStateOf<List<LabResult>?>(null) }
    var labGroupToPick by remember { mutableStateOf<List<LabResult>?>(null) }
    // Regrouping runs only when the collected labs list changes, not on every recomposition such
    // as the minute tick.
    val groupesLabs = remember(labs) { groupLabsForDisplay(labs) }

    // The zone is read once, when the formatter is first remembered, so a later change of the
    // device zone is not picked up while this composition lives.
    val dateFormat = remember {
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
            .withZone(ZoneId.systemDefault())
    }

    // Refresh recommendation time once a minute so "now" stays current.
    val minuteTick = remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop starts once and is cancelled only when LabsScreen leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            // Bumping the tick changes the remember key below, which is what produces a fresh
            // time.
            minuteTick.intValue++
        }
    }
    // nowMs is a key of the recommendation producer, so every tick recomputes the recommendation
    // against the new time.
    val nowMs = remember(minuteTick.intValue) { System.currentTimeMillis() }

    // Auto-calibration counts as off until the setting emits, so the first recommendation is
    // computed without ester scales.
    val autoCalibrate by container.settings.autoCalibrate.collectAsState(initial = false)
    val tConfig by container.settings.tConfig.collectAsState(initial = TConfig())

    // The calibrated profile is computed off the main thread, only when auto-calibration is on.
    val auto = produceState<PharmacokineticEngine.AutoCalibrated?>(
        initialValue = null,
        treatments, doseLogs, labs, tConfig, autoCalibrate
    ) {
        // Each key change cancels the running producer and starts a new one. When calibration is
        // off the value is reset to null, which also drops any earlier scales.
        value = if (!autoCalibrate) {
            null
        } else {
            // Calibration runs on the Default dispatcher, so the heavy computation stays off the
            // main thread.
            withContext(Dispatchers.Default) {
                PharmacokineticEngine.autoCalibrated(treatments, doseLogs, labs, tConfig)
            }
        }
    }

    // A null target, or a null bound in the pair, is passed through to troughTargetStatus
    // unchanged.
    val troughTarget by container.settings.troughTarget.collectAsState(initial = null)

    // Next blood-test recommendation, computed off the main thread.
    val recommendation = produceState<LabTiming.LabRecommendation?>(
        initialValue = null,
        treatments, doseLogs, labs, nowMs, auto.value
    ) {
        // auto.value is a key, so when calibration finishes this reruns. The result is computed
        // first with null scales and then again with the calibrated ones.
        value = withContext(Dispatchers.Default) {
                // With no treatments the engine is not called and no recommendation card is shown.
                if (treatments.isEmpty()) null
                else LabTiming.nextBloodDrawRecommendation(
                    treatments = treatments,
                    doseLogs = doseLogs,
                    labs = labs,
                    nowMs = nowMs,
                    scalePerEster = auto.value?.esterScales
                )
            }
    }

    // Surface a dosing-frequency suggestion when no recommendation can be
    // produced and the treatments are suited for it.
    val suggestPosology = recommendation.value == null &&
        LabTiming.shouldSuggestPosology(treatments)

    // The zero contentWindowInsets keep the Scaffold from adding system-bar padding of its own.
    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = { showLabDialog = true }) {
                Icon(Icons.Default.Add, stringResource(R.string.add_lab))
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The recommendation card, or the suggestion card, sits between the app bar and the
            // list and takes no scroll part in it.
            TopAppBar(title = { Text(stringResource(R.string.labs_title)) })
            // Blood-test timing recommendation card.
            recommendation.value?.let { rec ->
                Card(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    // The card stacks these lines: the section title, the draw time, the predicted
                    // E2 when present, the injection it precedes, the stabilisation line and the
                    // disclaimer.
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            stringResource(R.string.labrec_section),
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = stringResource(
                                R.string.labrec_when,
                                dateFormat.format(Instant.ofEpochMilli(rec.troughMs))
                            ),
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // Without a predicted E2 value, the predicted line with its target status
                        // is omitted.
                        rec.predictedE2?.let { predicted ->
                            val status = LabTiming.troughTargetStatus(
                                predicted,
                                troughTarget?.first,
                                troughTarget?.second,
                            )
                            // A null status leaves only the bare prediction, with no target
                            // wording.
                            val suffix = when (status) {
                                LabTiming.TroughTargetStatus.IN_TARGET ->
                                    " — ${stringResource(R.string.labrec_in_target)}"
                                // Below and above share one wording and one colour; the card does
                                // not say which side was missed.
                                LabTiming.TroughTargetStatus.BELOW,
                                LabTiming.TroughTargetStatus.ABOVE ->
                                    " — ${stringResource(R.string.labrec_out_of_target)}"
                                null -> ""
                            }
                            val color = when (status) {
                                LabTiming.TroughTargetStatus.IN_TARGET ->
                                    MaterialTheme.colorScheme.primary
                                LabTiming.TroughTargetStatus.BELOW,
                                LabTiming.TroughTargetStatus.ABOVE ->
                                    MaterialTheme.colorScheme.tertiary
                                null -> MaterialTheme.colorScheme.onSurface
                            }
                            // "%.0f" rounds to a whole number in the default locale, so 123.6
                            // shows as "124".
                            Text(
                                text = stringResource(
                                    R.string.labrec_predicted,
                                    String.format(Locale.getDefault(), "%.0f", predicted)
                                ) + suffix,
                                color = color,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Text(
                            text = stringResource(
                                R.string.labrec_before_injection,
                                rec.ester,
                                dateFormat.format(Instant.ofEpochMilli(rec.injectionMs))
                            ),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Both branches format the same stabilizedAtMs and rec.ester; only the
                        // string resource differs.
                        val stabilizedLine = if (rec.wasAlreadyStabilized) {
                            stringResource(
                                R.string.labrec_stabilized,
                                rec.ester,
                                dateFormat.format(Instant.ofEpochMilli(rec.stabilizedAtMs))
                            )
                        } else {
                            stringResource(
                                R.string.labrec_not_stabilized,
                                rec.ester,
                                dateFormat.format(Instant.ofEpochMilli(rec.stabilizedAtMs))
                            )
                        }
                        Text(
                            stabilizedLine,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            stringResource(R.string.labrec_disclaimer),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            } ?: if (suggestPosology) {
                // Passive dosing-frequency suggestion, shown when no
                // recommendation can be made.
                Card(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    // This card is reached only when recommendation.value is null, because the let
                    // block returns Unit otherwise. When suggestPosology is also false, nothing is
                    // drawn.
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(stringResource(R.string.labrec_section))
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(R.string.labrec_advice_suggestion),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(R.string.labrec_disclaimer),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            } else null

            // An empty grouping shows the no-data text instead of an empty list.
            if (groupesLabs.isEmpty()) {
                Text(
                    text = stringResource(R.string.no_data),
                    modifier = Modifier.padding(16.dp)
                )
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Timestamps serve as item keys, which is valid because groupBy leaves exactly
                    // one group per timestamp.
                    items(groupesLabs, key = { it.first }) { (_, groupe) ->
                        val date = dateFormat.format(Instant.ofEpochMilli(groupe.first().timestamp))
                        // Notes are recomputed each time the item composes; they are not
                        // remembered.
                        val notesPourGroupe = labNotesForDisplay(groupe)
                        Card(modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = {
                                    when (groupe.size) {
                                        // A single-row draw opens the editor directly. Larger
                                        // draws first open the chooser, which then sets labToEdit.
                                        1 -> labToEdit = groupe.first()
                                        else -> labGroupToPick = groupe
                                    }
                                },
                                onLongClick = { labGroupToDelete = groupe },
                            )
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                        ) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(date, style = MaterialTheme.typography.bodySmall)
                                    // The row's markers are joined in the E2-then-T order set by
                                    // groupLabsForDisplay.
                                    Text(
                                        text = groupe.joinToString("  \u00b7  ") { lab ->
                                            "${lab.marker.uppercase()} ${formatLabValue(lab.value)} ${lab.unit}"
                                        },
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    if (notesPourGroupe.isNotEmpty()) {
                                        Text(
                                            text = notesPourGroupe.joinToString("  ·  "),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                                // The pencil glyph is purely visual; the whole card handles the
                                // taps.
                                Text("\u270F", style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        }
    }

    // A new draw inserts one row per non-null marker, with the same dateMs and notes, so the rows
    // regroup into a single card. If both markers are null, nothing is written. onConfirmEdit is
    // a no-op because existing is null.
    if (showLabDialog) {
        // The create callback closes the dialog before the write starts. The write runs in a new
        // IO scope that is not cancelled when the screen leaves composition.
        LabDialog(
            existing = null,
            onDismiss = { showLabDialog = false },
            onConfirmCreate = { e2, testo, dateMs, notes ->
                showLabDialog = false
                CoroutineScope(Dispatchers.IO).launch {
                    // E2 is inserted before T, one after the other, in the same coroutine.
                    e2?.let {
                        repo.insertLabResult(
                            LabResult(timestamp = dateMs, marker = "E2", value = it.value, unit = it.unit, notes = notes)
                        )
                    }
                    testo?.let {
                        repo.insertLabResult(
                            LabResult(timestamp = dateMs, marker = "T", value = it.value, unit = it.unit, notes = notes)
                        )
                    }
                }
            },
            onConfirmEdit = {}
        )
    }

    // onConfirmCreate is ignored here because an existing lab is edited through onConfirmEdit
    // only.
    labToEdit?.let { lab ->
        LabDialog(
            existing = lab,
            onDismiss = { labToEdit = null },
            onConfirmCreate = { _, _, _, _ -> },
            onConfirmEdit = { updated ->
                labToEdit = null
                CoroutineScope(Dispatchers.IO).launch { repo.updateLabResult(updated) }
            }
        )
    }

    // Choosing a marker clears the chooser and sets labToEdit, which swaps this dialog for the
    // edit dialog on the next recomposition.
    labGroupToPick?.let { groupe ->
        AlertDialog(
            onDismissRequest = { labGroupToPick = null },
            title = { Text(stringResource(R.string.drop_edit_chooser_pick)) },
            text = {
                Column {
                    // Each row of the draw gets its own button, in the same E2-then-T order as the
                    // card.
                    groupe.forEach { lab ->
                        TextButton(onClick = {
                            labGroupToPick = null
                            labToEdit = lab
                        }) {
                            Text(
                                "${lab.marker.uppercase()} \u00b7 ${formatLabValue(lab.value)} ${lab.unit}"
                            )
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { labGroupToPick = null }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    // The long-pressed draw is deleted as a whole, every marker row in it, after this
    // confirmation. The confirmation text lists markers and values without units.
    labGroupToDelete?.let { groupe ->
        AlertDialog(
            onDismissRequest = { labGroupToDelete = null },
            title = { Text(stringResource(R.string.delete)) },
            text = {
                Text(
                    stringResource(
                        R.string.confirm_delete_blood_draw,
                        groupe.joinToString(" \u00b7 ") { lab ->
                            "${lab.marker.uppercase()} ${formatLabValue(lab.value)}"
                        }
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    labGroupToDelete = null
                    CoroutineScope(Dispatchers.IO).launch {
                        // Rows are deleted one by one in a single IO coroutine. As the labs flow
                        // re-emits, the card disappears once no rows remain for that timestamp.
                        groupe.forEach { repo.deleteLabResult(it) }
                    }
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { labGroupToDelete = null }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}
