/*
 * A Compose screen that edits one treatment through remembered text and flag states, then turns
 * them into a Treatment on save. On open it loads an existing row into those states. Presets,
 * chips, switches and dialogs all write to the same states. Save runs buildTreatment, which
 * validates and parses the text. On failure it only turns on the error marks; on success it passes
 * the result to saveTreatmentAndAgenda in an IO coroutine. Calibration and delete also run in IO
 * coroutines, and save, delete and back all end in onDone.
 */
package com.lantevik.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lantevik.R
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.Esters
import com.lantevik.data.model.PKModels
import com.lantevik.data.model.PKPresets
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import com.lantevik.data.model.modelLabelRes
import com.lantevik.reminder.AlarmScheduler
import com.lantevik.reminder.CalendarEvents
import com.lantevik.ui.LocalAppContainer
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Treatment editor: [treatmentId] 0 makes a new treatment, a positive id edits that one.
 * [onDone] runs after a save or a delete, and on back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TreatmentEditScreen(treatmentId: Long, onDone: () -> Unit) {
    val repo = LocalAppContainer.current.repository
    // The application context is used so that it outlives this screen and can be kept by the
    // scheduler and the background jobs.
    val context = LocalContext.current.applicationContext
    // remember keeps a single scheduler across recompositions.
    val scheduler = remember { AlarmScheduler(context) }

    // Form state, in the form the save and calibration jobs take it.
    val name = remember { mutableStateOf("") }
    val type = remember { mutableStateOf(TreatmentType.ESTRADIOL) }
    val route = remember { mutableStateOf(AdministrationRoute.ORAL) }
    val ester = remember { mutableStateOf<String?>(null) }
    val model = remember { mutableStateOf<String?>(null) }
    val doseText = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf("mg") }
    // The starting texts "4", "24" and "1" match the fallbacks buildTreatment uses when these
    // fields are blank.
    val tmaxText = remember { mutableStateOf("4") }
    val thalfText = remember { mutableStateOf("24") }
    val bioText = remember { mutableStateOf("1") }
    val scaleText = remember { mutableStateOf("1") }
    val forecastEnabled = remember { mutableStateOf(false) }
    val forecastDaysText = remember { mutableStateOf("") }
    val reminderEnabled = remember { mutableStateOf(false) }
    // 09:00 is also the fallback when a loaded row has no reminder hour or minute.
    val reminderTime = remember { mutableStateOf(LocalTime.of(9, 0)) }
    val calendarEnabled = remember { mutableStateOf(false) }
    val active = remember { mutableStateOf(true) }
    // Carries the existing event link into the built treatment, so the save can update or delete
    // that event.
    val loadedCalendarEventId = remember { mutableStateOf<Long?>(null) }
    // For a new treatment this is taken at first composition. Loading a row replaces it with the
    // stored creation time.
    val loadedCreatedAt = remember { mutableStateOf(System.currentTimeMillis()) }
    // Set only after a row was read. It controls the delete button and dialog, and it supplies the
    // notes kept on save.
    var loaded by remember { mutableStateOf<Treatment?>(null) }

    // False until a save fails, so empty fields show no error marks before the first attempt.
    var showErrors by remember { mutableStateOf(false) }
    var showPresets by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // An existing treatment fills the form once it is read.
    LaunchedEffect(treatmentId) {
        // If the id is not found, the form stays blank and loaded stays null, so no delete is
        // offered and save inserts a row under the given id.
        if (treatmentId > 0) repo.getTreatmentById(treatmentId)?.let { t ->
            loaded = t
            name.value = t.name
            type.value = t.type
            route.value = t.route
            // A stored NONE ester is shown as no ester chip selected.
            ester.value = t.esterType.takeIf { it != Esters.NONE }
            model.value = t.pkModel
            // fieldText shows whole numbers without ".0", so a stored 100.0 reads "100".
            doseText.value = fieldText(t.doseAmount)
            unit.value = t.doseUnit
            tmaxText.value = fieldText(t.absorptionHours)
            thalfText.value = fieldText(t.eliminationHalfLifeHours)
            bioText.value = fieldText(t.bioavailabilityFraction)
            scaleText.value = fieldText(t.scaleFactor)
            // The interval switch is on exactly when an interval is stored.
            forecastEnabled.value = t.forecastIntervalDays != null
            forecastDaysText.value = t.forecastIntervalDays?.let { fieldText(it) } ?: ""
            reminderEnabled.value = t.reminderEnabled
            // A missing hour or minute falls back to 9 or 0, so a row with a null minute shows
            // e.g. 08:00.
            reminderTime.value = LocalTime.of(t.reminderHour ?: 9, t.reminderMinute ?: 0)
            // The calendar switch shows whether an event was linked, not whether permission is
            // held now.
            calendarEnabled.value = t.calendarEventId != null
            active.value = t.isActive
            loadedCalendarEventId.value = t.calendarEventId
            loadedCreatedAt.value = t.createdAt
        }
    }

    // Re-reads the permission on each call, so it always gives the current answer.
    fun calendarGranted() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
    // Starts with the state at first composition. Only the launcher result updates it afterwards.
    var calendarPermission by remember { mutableStateOf(calendarGranted()) }
    val calendarPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { calendarPermission = calendarGranted() }

    // Both injection routes show the model and ester section. Other routes hide it, but the states
    // keep their values.
    val isInjection = route.value == AdministrationRoute.INJECTION_IM || route.value == AdministrationRoute.INJECTION_SUBCUT
    // A missing model is shown as ESTRANNAISE, the same default buildTreatment stores.
    val currentModel = model.value ?: PKModels.ESTRANNAISE

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(if (treatmentId > 0) R.string.edit_treatment else R.string.add_treatment)) },
            navigationIcon = {
                IconButton(onClick = onDone) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
            actions = {
                if (loaded != null) {
                    // Shown only for a loaded treatment, since a new one has nothing to delete.
                    IconButton(onClick = { confirmDelete = true }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete))
                    }
                }
            },
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedButton(onClick = { showPresets = true }) { Text(stringResource(R.string.select_preset)) }

            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.treatment_name)) },
                isError = showErrors && name.value.isBlank(),
                singleLine = true,
            )

            Text(stringResource(R.string.treatment_type), style = MaterialTheme.typography.labelLarge)
            // Chips highlight by equality with the current state, so the selection follows preset
            // and load changes.
            ChipRow(TreatmentType.entries, type.value, { stringResource(typeLabelRes(it)) }) { type.value = it }

            Text(stringResource(R.string.treatment_route), style = MaterialTheme.typography.labelLarge)
            ChipRow(AdministrationRoute.entries, route.value, { stringResource(routeLabelRes(it)) }) { route.value = it }

            // Model and ester only matter for injections.
            if (isInjection) {
                Text(stringResource(R.string.pk_model), style = MaterialTheme.typography.labelLarge)
                // The three offered models are fixed here, whatever model a loaded row may hold.
                ChipRow(
                    listOf(PKModels.ESTRANNAISE, PKModels.TRANSFEM_SCIENCE, PKModels.WHSAH),
                    currentModel,
                    { stringResource(modelLabelRes(it)) },
                ) { m ->
                    model.value = m
                    // An ester the new model does not offer is dropped.
                    if (ester.value !in Esters.choicesForModel(m)) ester.value = null
                }
                Text(stringResource(R.string.ester), style = MaterialTheme.typography.labelLarge)
                // Tapping the selected ester again clears it (no ester: absorption and half-life are used).
                ChipRow(Esters.choicesForModel(currentModel), ester.value, { it }) { e ->
                    ester.value = if (ester.value == e) null else e
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Unlike the other number fields, a blank dose is an error, because buildTreatment
                // needs a dose.
                OutlinedTextField(
                    value = doseText.value,
                    onValueChange = { doseText.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.dose_amount)) },
                    isError = showErrors && doseText.value.toNumber() == null,
                    singleLine = true,
                )
                // Free text with no check. It is trimmed when the treatment is built.
                OutlinedTextField(
                    value = unit.value,
                    onValueChange = { unit.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.dose_unit)) },
                    singleLine = true,
                )
            }

            // Blank is allowed in these three fields, and the defaults 4, 24 and 1 apply on save.
            NumberField(tmaxText, stringResource(R.string.pk_absorption), showErrors)
            NumberField(thalfText, stringResource(R.string.pk_halflife), showErrors)
            NumberField(bioText, stringResource(R.string.pk_bioavail), showErrors)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = scaleText.value,
                    onValueChange = { scaleText.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.scale_factor)) },
                    isError = showErrors && scaleText.unreadable(),
                    singleLine = true,
                )
                // The job runs in a scope not tied to the composition, so it keeps running if the
                // screen closes. It receives the form states themselves, so it can write the
                // result back into them.
                OutlinedButton(onClick = {
                    CoroutineScope(Dispatchers.IO).launch {
                        computeScaleText(repo, treatmentId, doseText, tmaxText, thalfText, bioText, scaleText, name, forecastEnabled, forecastDaysText, type, route, unit, active, ester, model, reminderEnabled, reminderTime, loadedCalendarEventId, loadedCreatedAt)
                    }
                }) { Text(stringResource(R.string.calibrate_from_labs)) }
            }
            Hint(stringResource(R.string.calibration_hint))

            // Posology: interval between doses, used by the forecast and the calendar.
            Text(stringResource(R.string.freq_section), style = MaterialTheme.typography.titleMedium)
            SwitchRow(forecastEnabled, stringResource(R.string.freq_enable))
            // The interval field is checked only while it is shown. Turning the switch off keeps
            // its text but drops the value on save.
            if (forecastEnabled.value) NumberField(forecastDaysText, stringResource(R.string.freq_interval), showErrors)
            Hint(stringResource(R.string.freq_hint))

            Text(stringResource(R.string.reminder), style = MaterialTheme.typography.titleMedium)
            SwitchRow(reminderEnabled, stringResource(R.string.reminder))
            if (reminderEnabled.value) {
                // The time is shown as two-digit hours and minutes, e.g. 9:05 shows as "09:05".
                OutlinedButton(onClick = { showTime = true }) {
                    Text(
                        stringResource(R.string.reminder_time) + " " +
                            String.format(Locale.getDefault(), "%02d:%02d", reminderTime.value.hour, reminderTime.value.minute)
                    )
                }
            }

            Text(stringResource(R.string.agenda_section), style = MaterialTheme.typography.titleMedium)
            // Turning the switch on without permission asks for both calendar permissions. The
            // switch stays on even if the request is refused.
            SwitchRow(calendarEnabled, stringResource(R.string.agenda_switch)) { on ->
                if (on && !calendarPermission) {
                    calendarPermissionLauncher.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
                }
            }
            Hint(stringResource(R.string.agenda_hint))
            // saveTreatmentAndAgenda keeps an event only when an interval is set, so this warns
            // that no event will be made.
            if (calendarEnabled.value && !forecastEnabled.value) Hint(stringResource(R.string.agenda_needs_posology))
            // Disappears once the launcher result has updated calendarPermission.
            if (calendarEnabled.value && !calendarPermission) Hint(stringResource(R.string.agenda_permission))

            SwitchRow(active, stringResource(R.string.active))

            // Saving never checks the calendar switch or permission. saveTreatmentAndAgenda
            // decides about the event.
            Button(
                onClick = {
                    // The notes, which the form does not show, are kept from the loaded treatment.
                    val tr = buildTreatment(doseText, tmaxText, thalfText, bioText, scaleText, name, forecastEnabled, forecastDaysText, type, route, unit, active, ester, model, reminderEnabled, reminderTime, loadedCalendarEventId, loadedCreatedAt, treatmentId)
                        ?.copy(notes = loaded?.notes)
                    // Fields that make no treatment are marked and nothing is saved.
                    if (tr == null) {
                        // Nothing is saved, and the screen stays open with the invalid fields
                        // marked.
                        showErrors = true
                    } else {
                        // onDone is not called here. saveTreatmentAndAgenda calls it on Main after
                        // all its work.
                        CoroutineScope(Dispatchers.IO).launch {
                            saveTreatmentAndAgenda(tr, repo, scheduler, context, calendarEnabled, onDone)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.save)) }
            Spacer(Modifier.height(16.dp))
        }
    }

    if (showPresets) {
        AlertDialog(
            onDismissRequest = { showPresets = false },
            title = { Text(stringResource(R.string.select_preset)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // A preset fills name, type, route, ester, model, the PK fields, unit and
                    // dose. Scale, interval, reminder, calendar and active keep their current
                    // values.
                    PKPresets.all.forEach { p ->
                        val label = stringResource(p.nameRes)
                        TextButton(
                            onClick = {
                                // The preset fills the form; the user can still change any field.
                                name.value = label
                                type.value = p.type
                                route.value = p.route
                                ester.value = p.esterType.takeIf { it != Esters.NONE }
                                model.value = p.pkModel
                                tmaxText.value = fieldText(p.absorptionHours)
                                thalfText.value = fieldText(p.eliminationHalfLifeHours)
                                bioText.value = fieldText(p.bioavailabilityFraction)
                                unit.value = p.defaultDoseUnit
                                doseText.value = fieldText(p.defaultDoseAmount)
                                showPresets = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(label, modifier = Modifier.fillMaxWidth()) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showPresets = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (showTime) {
        // Created each time the dialog opens, starting from the current reminder time. Cancel
        // drops any change.
        val state = rememberTimePickerState(reminderTime.value.hour, reminderTime.value.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { showTime = false },
            text = { TimePicker(state) },
            confirmButton = {
                TextButton(onClick = {
                    reminderTime.value = LocalTime.of(state.hour, state.minute)
                    showTime = false
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { showTime = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (confirmDelete) {
        // The dialog needs a loaded row, since it deletes that object.
        loaded?.let { t ->
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                title = { Text(stringResource(R.string.delete)) },
                text = { Text(stringResource(R.string.confirm_delete_treatment)) },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDelete = false
                        CoroutineScope(Dispatchers.IO).launch {
                            // The alarm and the calendar event go with the treatment.
                            scheduler.cancel(t.id)
                            // The event is removed before the row, while its id is still at hand.
                            t.calendarEventId?.let { CalendarEvents.deleteEvent(context, it) }
                            repo.deleteTreatment(t)
                            // The screen closes only after the row is gone.
                            withContext(Dispatchers.Main) { onDone() }
                        }
                    }) { Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
            )
        }
    }
}

/**
 * The treatment the form fields make, or null when they make none (blank name, a dose that is
 * not a number, or another number field that is filled but does not read). Blank number fields
 * fall back to the [Treatment] defaults; a blank interval turns the interval off.
 */
internal fun buildTreatment(
    doseText: MutableState<String>,
    tmaxText: MutableState<String>,
    thalfText: MutableState<String>,
    bioText: MutableState<String>,
    scaleText: MutableState<String>,
    name: MutableState<String>,
    forecastEnabled: MutableState<Boolean>,
    forecastDaysText: MutableState<String>,
    type: MutableState<TreatmentType>,
    route: MutableState<AdministrationRoute>,
    unit: MutableState<String>,
    active: MutableState<Boolean>,
    ester: MutableState<String?>,
    model: MutableState<String?>,
    reminderEnabled: MutableState<Boolean>,
    reminderTime: MutableState<LocalTime>,
    loadedCalendarEventId: MutableState<Long?>,
    loadedCreatedAt: MutableState<Long>,
    treatmentId: Long,
): Treatment? {
    // A blank name stops here, before any number is parsed.
    if (name.value.isBlank()) return null
    // A comma is accepted as the decimal point, so "2,5" gives 2.5. Blank or "abc" gives null, so
    // no treatment is built.
    val dose = doseText.value.toNumber() ?: return null
    // The interval text is checked only when its switch is on.
    val numbers = listOf(tmaxText, thalfText, bioText, scaleText) + if (forecastEnabled.value) listOf(forecastDaysText) else listOf()
    // Blank fields pass this check, and any filled field that does not parse rejects the whole
    // form. For example, tmax "4h" gives null.
    if (numbers.any { it.unreadable() }) return null
    // The scale factor stays a Double, while the PK fields are stored as Float.
    return Treatment(
        id = treatmentId,
        name = name.value.trim(),
        type = type.value,
        route = route.value,
        doseAmount = dose,
        doseUnit = unit.value.trim(),
        isActive = active.value,
        esterType = ester.value ?: Esters.NONE,
        pkModel = model.value ?: PKModels.ESTRANNAISE,
        absorptionHours = tmaxText.value.toNumber()?.toFloat() ?: 4.0f,
        eliminationHalfLifeHours = thalfText.value.toNumber()?.toFloat() ?: 24.0f,
        bioavailabilityFraction = bioText.value.toNumber()?.toFloat() ?: 1.0f,
        scaleFactor = scaleText.value.toNumber() ?: 1.0,
        forecastIntervalDays = if (forecastEnabled.value) forecastDaysText.value.toNumber() else null,
        reminderHour = reminderTime.value.hour,
        reminderMinute = reminderTime.value.minute,
        reminderEnabled = reminderEnabled.value,
        calendarEventId = loadedCalendarEventId.value,
        createdAt = loadedCreatedAt.value,
    )
}

// A comma is read as the decimal point, as in the dose dialog.
private fun String.toNumber(): Double? = trim().replace(',', '.').toDoubleOrNull()

// Filled but not a number (blank is allowed: the default is used).
private fun MutableState<String>.unreadable(): Boolean = value.isNotBlank() && value.toNumber() == null

// Whole values without ".0" (4.0 → "4"); floats keep their short form (0.8f → "0.8").
private fun fieldText(v: Number): String = v.toString().removeSuffix(".0")

/**
 * No chip is highlighted when selected is null or not among the options.
 */
@Composable
private fun <T> ChipRow(options: List<T>, selected: T?, label: @Composable (T) -> String, onPick: (T) -> Unit) {
    // Scrolls sideways, so long option lists stay on one line.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o ->
            FilterChip(selected = o == selected, onClick = { onPick(o) }, label = { Text(label(o)) })
        }
    }
}

@Composable
private fun NumberField(state: MutableState<String>, label: String, showErrors: Boolean) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = showErrors && state.unreadable(),
        singleLine = true,
    )
}

/**
 * The state is written before onChange runs, so the callback sees the new value.
 */
@Composable
private fun SwitchRow(state: MutableState<Boolean>, label: String, onChange: (Boolean) -> Unit = {}) {
    // The whole row toggles, so its label can be tapped too.
    Row(
        Modifier.fillMaxWidth().toggleable(state.value, role = Role.Switch) { state.value = it; onChange(it) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // With a null callback the switch only shows the state, so a tap on the row toggles once.
        Switch(checked = state.value, onCheckedChange = null)
    }
}

@Composable
private fun Hint(text: String) {
    // Muted small text used for explanations under a section.
    Text(text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
