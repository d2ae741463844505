/*
 * Shows a LocalDateTime as a date button and a time button, and each opens a picker dialog.
 * Confirming a dialog replaces only that half of the value and reports the result through
 * onChange. The field never stores the picked value itself, so the buttons update only when the
 * caller passes the new value back in. The two top-level helpers convert between epoch millis and
 * local date-time in the system zone.
 */
package com.lantevik.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimeField(
    label: String,
    value: LocalDateTime,
    onChange: (LocalDateTime) -> Unit,
    modifier: Modifier = Modifier
){
    // The formatter is built once and keeps the locale it saw on first composition. It shows the
    // abbreviated weekday, a two-digit day, the abbreviated month and a four-digit year.
    val fmtDate = remember { SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault()) }
    var showDate by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }


    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { showDate = true }) {
            // SimpleDateFormat needs a java.util.Date, so the value goes to an instant through the
            // system zone. The formatter's default zone then turns it back into the same local
            // date.
            Text(fmtDate.format(Date.from(value.atZone(ZoneId.systemDefault()).toInstant())) )
        }
        Button(onClick = { showTime = true }) {
            // Zero-padded 24-hour text, so 9:05 shows as "09:05".
            Text(String.format(Locale.getDefault(), "%02d:%02d", value.hour, value.minute))
        }
    }

    if (showDate) {
        // The picker opens on the day of the current value. It works in UTC midnight millis, so
        // the local date goes to and from the picker through UTC, not the device zone.
        val state = rememberDatePickerState(value.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { ms ->
                        val d = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                        // Keeps the old time of day, including seconds and nanos, and swaps only
                        // the date.
                        onChange(LocalDateTime.of(d, value.toLocalTime()))
                    }
                    showDate = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDate = false }) { Text("Cancel") } }
        ) { DatePicker(state) }
    }

    if (showTime) {
        // The state is created inside the if, so it is dropped when the dialog closes. Each
        // opening starts again from the current value.
        val state = rememberTimePickerState(value.hour, value.minute, is24Hour = true)
        DatePickerDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                TextButton(onClick = {
                    onChange(LocalDateTime.of(value.toLocalDate(), LocalTime.of(state.hour, state.minute))); showTime = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showTime = false }) { Text("Cancel") } }
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { TimePicker(state) }
        }
    }
}


/**
 * For local times in a daylight-saving gap or overlap, msFromLocalDateTime does not undo this
 * exactly. atZone moves a gap time forward by the gap length and takes the earlier offset in an
 * overlap.
 */
fun localDateTimeFromMs(ms: Long): LocalDateTime = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime()
fun msFromLocalDateTime(dt: LocalDateTime): Long = dt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
