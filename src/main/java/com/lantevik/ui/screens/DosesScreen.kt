/*
 * Shows the dose history as cards grouped by local calendar day, newest day first, under a card
 * counting time since the earliest recorded dose. Dose logs, treatments and lab results are
 * collected from the repository as Compose state. Derived maps (treatment by id, interval by dose
 * id) are remembered against those lists and handed down to each DoseListItem. Screen-level state
 * (showLogDialog, toEdit, toDelete) decides whether DoseDialog or the delete confirmation is
 * shown. Every write runs in a new coroutine on Dispatchers.IO, and the collected flows then
 * redraw the list.
 */
package com.lantevik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Colorize
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Vaccines
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lantevik.R
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Esters
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.reminder.AlarmScheduler
import com.lantevik.ui.LocalAppContainer
import com.lantevik.ui.components.DoseDialog
import com.lantevik.ui.components.formatDose
import com.lantevik.ui.theme.labDot
import com.lantevik.util.HrtDuration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Both injection routes share the Vaccines icon; a null route or any route not listed falls
 * through to Colorize.
 */
fun routeIcon(route: AdministrationRoute?): ImageVector = when (route) {
    AdministrationRoute.ORAL              -> Icons.Filled.Medication
    AdministrationRoute.INJECTION_IM      -> Icons.Filled.Vaccines
    AdministrationRoute.INJECTION_SUBCUT  -> Icons.Filled.Vaccines
    AdministrationRoute.TRANSDERMAL_GEL   -> Icons.Filled.WaterDrop
    AdministrationRoute.TRANSDERMAL_PATCH -> Icons.Filled.Healing
    else                                  -> Icons.Filled.Colorize
}

// Flags whether any lab result on the dose's local day was taken before
// and/or after (or at) the dose time.
fun labMarkersForDose(labs: List<LabResult>, doseMs: Long, zone: ZoneId = ZoneId.systemDefault()):
    Pair<Boolean, Boolean> {
    // Only local dates in the given zone are compared, so a lab at 23:59 on the previous day marks
    // neither side.
    val doseDate = Instant.ofEpochMilli(doseMs).atZone(zone).toLocalDate()
    var before = false
    var after = false
    labs.forEach { lab ->
        if (Instant.ofEpochMilli(lab.timestamp).atZone(zone).toLocalDate() == doseDate) {
            // A lab at exactly the dose millisecond counts as after. For example, a dose at 09:00
            // with labs at 08:00 and 09:00 gives (true, true).
            if (lab.timestamp < doseMs) before = true else after = true
        }
    }
    // The first value is the "before" flag and the second is "after"; an empty lab list gives
    // (false, false).
    return before to after
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DosesScreen() {
    // The context is used only to build the AlarmScheduler passed along when a new dose is
    // recorded.
    val container  = LocalAppContainer.current
    val repo       = container.repository
    val context    = LocalContext.current
    // All three flows start as empty lists, so the no_data text shows until the first emission
    // arrives.
    val doseLogs   by repo.allDoseLogs.collectAsState(initial = emptyList())
    val treatments by repo.allTreatments.collectAsState(initial = emptyList())
    val labResults by repo.allLabResults.collectAsState(initial = emptyList())

    // This map is rebuilt only when the treatments list changes; a dose whose treatmentId has no
    // entry renders with "?" and no unit.
    val treatmentMap = remember(treatments) { treatments.associateBy { it.id } }
    // showLogDialog opens the dialog for a new dose, while a non-null toEdit opens the same dialog
    // in edit mode.
    var showLogDialog by remember { mutableStateOf(false) }
    var toEdit  by remember { mutableStateOf<DoseLog?>(null) }
    var toDelete by remember { mutableStateOf<DoseLog?>(null) }

    // Days are keyed by local date in the system zone and sorted newest first; doses within a day
    // keep the order of the repository list.
    val grouped = remember(doseLogs) {
        doseLogs
            .groupBy { Instant.ofEpochMilli(it.timestamp).atZone(ZoneId.systemDefault()).toLocalDate() }
            .toSortedMap(compareByDescending { it })
    }

    // Interval between consecutive doses of the same treatment (in days)
    val intervalsByDoseId = remember(doseLogs) {
        // Sorting before grouping makes zipWithNext pair each dose with the nearest earlier dose
        // of the same treatment. Each gap is keyed by the later dose's id, so the first dose of a
        // treatment has no entry. For example, doses at day 0 12:00 and day 7 00:00 give
        // 604,800,000 / 86,400,000 = 6.5 days.
        doseLogs.sortedBy { it.timestamp }
            .groupBy { it.treatmentId }
            .flatMap { (_, logs) ->
                logs.zipWithNext().map { (prev, next) ->
                    next.id to (next.timestamp - prev.timestamp) / 86_400_000.0
                }
            }
            .toMap()
    }

    // This formatter is built once and shared by every row; HH gives 24-hour time.
    val timeFmt = remember { DateTimeFormatter.ofPattern("HH:mm") }

    // Zero content insets mean the Scaffold adds no system-bar insets to the padding it passes
    // down.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        floatingActionButton = {
            FloatingActionButton(onClick = { showLogDialog = true }) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.log_dose_fab))
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            TopAppBar(title = { Text(stringResource(R.string.nav_doses)) })
            // "On HRT since" — from the earliest dose on record.
            val sinceMs = remember(doseLogs) { doseLogs.minOfOrNull { it.timestamp } }
            if (sinceMs != null) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    Column(Modifier.padding(12.dp)) {
                        // The formatter takes the default locale for the month name and the system
                        // zone for the day.
                        val sinceDate = DateTimeFormatter.ofPattern("d MMMM yyyy")
                            .withZone(ZoneId.systemDefault())
                            .format(Instant.ofEpochMilli(sinceMs))
                        Text(stringResource(R.string.hrt_since, sinceDate),
                            style = MaterialTheme.typography.titleMedium)
                        val days = HrtDuration.daysSince(sinceMs, System.currentTimeMillis())
                        // The duration line shows only when daysSince returns a positive count;
                        // otherwise the card shows just the start date.
                        if (days > 0) {
                            val (months, remainingDays) = HrtDuration.monthsAndDays(days)
                            // If months is zero, the days-only string is used. Otherwise months,
                            // leftover days and the total day count all go to hrt_duration.
                            val dur = if (months > 0) stringResource(R.string.hrt_duration, months, remainingDays, days)
                                      else stringResource(R.string.hrt_duration_days_only, remainingDays)
                            Text(dur, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            }

            // The "since" card above sits outside this branch, so it never shows when there are no
            // doses, because sinceMs is then null.
            if (doseLogs.isEmpty()) {
                Text(
                    text = stringResource(R.string.no_data),
                    modifier = Modifier.padding(16.dp)
                )
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Each day emits a header item keyed "header_$date" and then one item per dose
                    // keyed by its id. Dose ids must be unique across the whole list, or
                    // LazyColumn throws.
                    grouped.forEach { (date, logsForDate) ->
                        item(key = "header_$date") {
                            // LocalDate.toString gives the ISO form yyyy-MM-dd.
                            Text(
                                text     = date.toString(),
                                style    = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                        }
                        // The edit and delete callbacks only set state; the dialogs below react to
                        // it.
                        items(logsForDate, key = { it.id }) { dose ->
                            DoseListItem(
                                dose         = dose,
                                treatmentMap = treatmentMap,
                                timeFmt      = timeFmt,
                                intervalsByDoseId = intervalsByDoseId,
                                labResults = labResults,
                                onEdit       = { toEdit = it },
                                onDelete     = { toDelete = it }
                            )
                        }
                    }
                }
            }
        }
    }

    // An edit gets every treatment so that the dose's own treatment stays selectable even if it is
    // inactive. A new dose is offered only active treatments.
    if (showLogDialog || toEdit != null) {
        DoseDialog(
            treatments = if (toEdit != null) treatments else treatments.filter { it.isActive },
            preselectedTreatmentId = null,
            existing = toEdit,
            onDismiss = { showLogDialog = false; toEdit = null },
            onConfirmCreate = { treatment, dose, timestamp, notes, esterOverride ->
                showLogDialog = false
                CoroutineScope(Dispatchers.IO).launch {
                    // The dialog is hidden before this write starts, and the list updates once the
                    // repository flow emits.
                    recordDoseLog(repo, treatment, timestamp, dose, notes, esterOverride, AlarmScheduler(context))
                }
            },
            onConfirmEdit = { updated ->
                toEdit = null
                CoroutineScope(Dispatchers.IO).launch { repo.updateDoseLog(updated) }
            }
        )
    }

    // The dose to delete is captured here. Confirm clears toDelete before launching the delete, so
    // the dialog closes at once.
    toDelete?.let { dose ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text(stringResource(R.string.delete)) },
            text  = { Text(stringResource(R.string.confirm_delete_dose)) },
            confirmButton = {
                TextButton(onClick = {
                    toDelete = null
                    CoroutineScope(Dispatchers.IO).launch { repo.deleteDoseLog(dose) }
                }) { Text(stringResource(R.string.delete),
                          color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { toDelete = null }) {
                    // Cancel only clears the state; nothing is deleted.
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }
}

/**
 * One dose of the day list: route icon, treatment, time, amount and ester, the interval since the
 * previous dose of the same treatment, the lab markers of that day, then edit and delete.
 */
@Composable
private fun DoseListItem(
    dose: DoseLog,
    treatmentMap: Map<Long, Treatment>,
    timeFmt: DateTimeFormatter,
    intervalsByDoseId: Map<Long, Double>,
    labResults: List<LabResult>,
    onEdit: (DoseLog) -> Unit,
    onDelete: (DoseLog) -> Unit
) {
    // A null t means the treatment is missing from the map; each use below falls back through the
    // safe calls.
    val t = treatmentMap[dose.treatmentId]
    // Markers are computed per row on each recomposition by scanning the whole lab list.
    val (labBefore, labAfter) = labMarkersForDose(labResults, dose.timestamp)
    // The dose's own ester wins; otherwise the treatment's, unless it has none.
    val ester = dose.esterType ?: t?.esterType?.takeIf { it != Esters.NONE }
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(routeIcon(t?.route), null, Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // "?" stands in for a missing treatment name.
                Text(t?.name ?: "?", style = MaterialTheme.typography.titleSmall)
                val time = timeFmt.format(Instant.ofEpochMilli(dose.timestamp).atZone(ZoneId.systemDefault()))
                // listOfNotNull drops a null ester. The trim removes the trailing space when the
                // unit is empty, so a row reads like "08:30 · 2" with no stray separator.
                Text(
                    listOfNotNull(time, "${formatDose(dose.doseAmount)} ${t?.doseUnit ?: ""}".trim(), ester)
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium
                )
                // No interval for the first dose of a treatment.
                intervalsByDoseId[dose.id]?.let { days ->
                    Text(
                        stringResource(R.string.interval_value, String.format(Locale.getDefault(), "%.1f", days)),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // A lab before the dose shows an up arrow and one after shows a down arrow; both can
            // appear on the same row.
            if (labBefore) LabSideMarker(up = true)
            if (labAfter) LabSideMarker(up = false)
            IconButton(onClick = { onEdit(dose) }) {
                Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.edit_dose))
            }
            IconButton(onClick = { onDelete(dose) }) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
            }
        }
    }
}

/**
 * The science icon and arrow form one accessibility node. The icon has a null description, so only
 * the resource string is announced.
 */
@Composable
private fun LabSideMarker(up: Boolean) {
    // The arrow glyph is announced through its own accessibility string.
    val desc = stringResource(
        if (up) R.string.lab_before_dose else R.string.lab_after_dose
    )
    // mergeDescendants makes the icon and arrow text one node, and contentDescription sets what it
    // announces.
    Row(
        Modifier.semantics(mergeDescendants = true) { contentDescription = desc },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Science, null, Modifier.size(16.dp), tint = labDot)
        // The arrow uses the same labDot colour as the icon, so the two read as one marker.
        Text(if (up) "↑" else "↓", color = labDot, style = MaterialTheme.typography.labelSmall)
    }
}
