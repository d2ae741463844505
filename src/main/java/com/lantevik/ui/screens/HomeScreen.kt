/*
 * Builds the home screen from repository flows of treatments, dose logs and lab results, plus
 * settings flows, and turns them into an estimated E2/T level curve, threshold alerts,
 * upcoming-dose lines, a blood-test timing suggestion and a mini chart. The heavy work runs in
 * produceState blocks on Dispatchers.Default: optional auto-calibration, the curve and the lab
 * recommendation. Each block is keyed on the collected values so it recomputes when its inputs
 * change, and the calibration result feeds both the curve and the recommendation. A one-minute
 * tick counter is also a key of those last two, so time-based output advances while the screen
 * stays open. The last point of the curve serves as the present value for the level card and the
 * alerts, and logging a dose goes through a dialog driven by local state, with the save launched
 * on an IO coroutine.
 */
package com.lantevik.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lantevik.R
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.pk.Alerts
import com.lantevik.pk.LabTiming
import com.lantevik.pk.LevelPoint
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.pk.TConfig
import com.lantevik.reminder.AlarmScheduler
import com.lantevik.ui.LocalAppContainer
import com.lantevik.ui.components.ChartOptions
import com.lantevik.ui.components.ChartSeries
import com.lantevik.ui.components.CurveChart
import com.lantevik.ui.components.CurveStyle
import com.lantevik.ui.components.DoseDialog
import com.lantevik.ui.components.formatDose
import com.lantevik.ui.components.pointHoursBefore
import com.lantevik.ui.theme.chartE2
import com.lantevik.ui.theme.chartT
import com.lantevik.ui.theme.transPink
import com.lantevik.ui.theme.transSky
import com.lantevik.util.HrtDuration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Milliseconds in one hour; nextDoseLine divides by it for whole hours and uses the remainder for
 * minutes.
 */
private const val HOUR_MS = 3_600_000L

/**
 * Главный экран: текущий уровень + тренд за 6 ч, активные алерты, следующий укол,
 * «когда сдать кровь», быстрое логирование доз и мини-график.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    openLogDoseForTreatmentId: Long?,
    onLogDoseConsumed: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenCharts: () -> Unit,
    onOpenTreatment: (Long?) -> Unit,
) {
    val container = LocalAppContainer.current
    val repo = container.repository
    val context = LocalContext.current
    // Each flow is kept both as a State object and as a delegated value, because the background
    // helpers below receive the State objects rather than snapshots of the lists.
    val allTreatmentsState = repo.allTreatments.collectAsState(initial = emptyList())
    val allTreatments by allTreatmentsState
    // Recomputed only when the treatment list changes; this filtered list feeds the next-dose
    // card, the quick-log chips and the dose dialog.
    val activeTreatments = remember(allTreatments) { allTreatments.filter { it.isActive } }
    val doseLogsState = repo.allDoseLogs.collectAsState(initial = emptyList())
    val doseLogs by doseLogsState
    val labResultsState = repo.allLabResults.collectAsState(initial = emptyList())
    val labResults by labResultsState
    val tConfigState = container.settings.tConfig.collectAsState(initial = TConfig())
    val tConfig by tConfigState
    // автокалибровка по анализам — только если включена в настройках
    val autoCalibrate by container.settings.autoCalibrate.collectAsState(initial = false)
    // Recomputed whenever any key changes, including the autoCalibrate switch. With the setting
    // off it resolves to null without background work, and it starts as null, so the curve and
    // recommendation first run uncalibrated.
    val effectiveAutoState = produceState<PharmacokineticEngine.AutoCalibrated?>(
        initialValue = null,
        allTreatments, doseLogs, labResults, tConfig, autoCalibrate,
    ) {
        value = if (!autoCalibrate) null else withContext(Dispatchers.Default) {
            effectiveAutoCalibration(allTreatmentsState, doseLogsState, labResultsState, tConfigState)
        }
    }
    val effectiveAuto by effectiveAutoState

    // быстрый лог: чип активного курса открывает диалог с предвыбранным курсом
    var showLogDialog by remember { mutableStateOf(false) }
    var preselectId by remember { mutableStateOf<Long?>(null) }
    // Keyed on the incoming id so that a new request opens the dialog with that course
    // preselected. Null, zero or negative ids do nothing, and onLogDoseConsumed lets the caller
    // clear the request once it is handled.
    LaunchedEffect(openLogDoseForTreatmentId) {
        openLogDoseForTreatmentId?.takeIf { it > 0 }?.let {
            showLogDialog = true
            preselectId = it
            onLogDoseConsumed()
        }
    }

    // автообновление каждую минуту — индикатор «сейчас» не должен замерзать, если экран долго открыт
    val nowTick = remember { mutableIntStateOf(0) }
    // Loops until the composable leaves composition, which cancels it. Each increment changes a
    // produceState key below and forces a recompute about once a minute.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            nowTick.intValue++
        }
    }
    // The minute tick is a key so the curve keeps moving with the clock; lab results are not keys
    // here. The producer scope itself is handed to buildCurveLevels instead of value being
    // assigned in this block.
    val series by produceState(
        initialValue = emptyList<LevelPoint>(),
        allTreatments, tConfig, effectiveAuto, doseLogs, nowTick.intValue,
    ) {
        withContext(Dispatchers.Default) {
            buildCurveLevels(this@produceState, effectiveAutoState, allTreatmentsState, doseLogsState, tConfigState)
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { AppTitle() },
            actions = { IconButton(onClick = onOpenSettings) { SettingsIcon() } },
        )
        // тонкая транс-полоска под appbar
        Box(Modifier.fillMaxWidth().height(3.dp).background(Brush.horizontalGradient(listOf(transSky, transPink, transSky))))

        // The scrollable body; all cards below are spaced 12 dp apart and scroll together.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(4.dp))

            // жирный блок «сейчас» + Δ за 6 ч
            NowLevelCard(series)

            // активные алерты по порогам
            val alertThresholds by container.settings.alertThresholds.collectAsState(initial = Alerts.Thresholds())
            // Without any curve point, no alert card is shown at all. Otherwise the latest point's
            // E2 and T are checked against the thresholds collected from settings.
            series.lastOrNull()?.let { now ->
                val alerts = Alerts.evaluateAll(now.e2, now.t, alertThresholds)
                if (alerts.isNotEmpty()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                stringResource(R.string.alert_card_title),
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                            )
                            Spacer(Modifier.height(4.dp))
                            // Every level other than HIGH falls into the low-alert string. Both
                            // strings take the marker, formatted value, unit and formatted limit,
                            // in that order.
                            alerts.forEach { alert ->
                                val line = if (alert.level == Alerts.Level.HIGH) {
                                    stringResource(
                                        R.string.alert_high,
                                        alert.marker,
                                        formatDose(alert.value),
                                        alert.unit,
                                        formatDose(alert.limit),
                                    )
                                } else {
                                    stringResource(
                                        R.string.alert_low,
                                        alert.marker,
                                        formatDose(alert.value),
                                        alert.unit,
                                        formatDose(alert.limit),
                                    )
                                }
                                Text(
                                    line,
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                stringResource(R.string.alert_disclaimer),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                            )
                        }
                    }
                }
            }

            // «Следующий укол»
            NextDoseCard(activeTreatments, doseLogs)

            // «Когда сдать кровь»
            val labRecommendation by produceState<LabTiming.LabRecommendation?>(
                initialValue = null,
                allTreatments, doseLogs, labResults, nowTick.intValue, effectiveAuto,
            ) {
                // Keys include the minute tick and the calibration result but not tConfig, so a
                // config change by itself does not refresh this recommendation.
                value = withContext(Dispatchers.Default) {
                    homeScreenLabRecommendation(allTreatmentsState, doseLogsState, labResultsState, effectiveAutoState)
                }
            }
            // A nullable pair; its halves are passed separately to troughTargetStatus, so either
            // bound or the whole target may be absent.
            val troughTarget by container.settings.troughTarget.collectAsState(initial = null)

            // показывается, только если есть рекомендация
            labRecommendation?.let { rec ->
                val dateFormat = remember {
                    // Remembered without keys, so the formatter keeps the locale and time zone
                    // that were in effect when the card was first composed. The output shows
                    // weekday, day, month and 24-hour time.
                    DateTimeFormatter
                        .ofPattern("EEE d MMM HH:mm", Locale.getDefault())
                        .withZone(ZoneId.systemDefault())
                }
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(stringResource(R.string.labrec_section), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(
                                R.string.labrec_when,
                                dateFormat.format(Instant.ofEpochMilli(rec.troughMs)),
                            ),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // предсказанный E2 и сравнение с целевым диапазоном
                        rec.predictedE2?.let { e2 ->
                            val status = LabTiming.troughTargetStatus(e2, troughTarget?.first, troughTarget?.second)
                            // The predicted E2 is rounded to a whole number. The status decides
                            // both the suffix and the colour: in target gives primary, below or
                            // above give tertiary with the out-of-target suffix, and a null status
                            // leaves a plain line in onSurface.
                            val line = buildString {
                                append(stringResource(R.string.labrec_predicted, "%.0f".format(Locale.getDefault(), e2)))
                                when (status) {
                                    LabTiming.TroughTargetStatus.IN_TARGET ->
                                        append(" — " + stringResource(R.string.labrec_in_target))
                                    LabTiming.TroughTargetStatus.BELOW,
                                    LabTiming.TroughTargetStatus.ABOVE ->
                                        append(" — " + stringResource(R.string.labrec_out_of_target))
                                    null -> Unit
                                }
                            }
                            val color = when (status) {
                                LabTiming.TroughTargetStatus.IN_TARGET -> MaterialTheme.colorScheme.primary
                                LabTiming.TroughTargetStatus.BELOW,
                                LabTiming.TroughTargetStatus.ABOVE -> MaterialTheme.colorScheme.tertiary
                                null -> MaterialTheme.colorScheme.onSurface
                            }
                            Text(line, style = MaterialTheme.typography.bodyMedium, color = color)
                        }
                        Text(
                            stringResource(
                                R.string.labrec_before_injection, rec.ester,
                                dateFormat.format(Instant.ofEpochMilli(rec.injectionMs)),
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The stabilization note, with its ester and time, appears only when the
                        // recommendation reports that levels had not yet stabilized.
                        if (!rec.wasAlreadyStabilized) {
                            Text(
                                stringResource(
                                    R.string.labrec_not_stabilized, rec.ester,
                                    dateFormat.format(Instant.ofEpochMilli(rec.stabilizedAtMs)),
                                ),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }

            // быстрый лог «что сегодня принял» — кликом по активному курсу сразу открывает диалог
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(stringResource(R.string.logged_today), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    // Horizontally scrollable, so any number of active courses fits; the add
                    // button always stays last in the row.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // активные курсы как прокручиваемые чипы — тап = сразу диалог «что сегодня принял» по нему
                        activeTreatments.forEach { t ->
                            AssistChip(
                                onClick = {
                                    preselectId = t.id; showLogDialog = true
                                },
                                label = { Text("${t.name} · ${formatDose(t.doseAmount)}${t.doseUnit}") },
                            )
                        }
                        // Opens the dialog with no preselected course, unlike the chips, which set
                        // preselectId to their course first.
                        FilledTonalIconButton(
                            onClick = { preselectId = null; showLogDialog = true },
                        ) { AddIcon() }
                    }
                }
            }

            // мини-график, тап открывает экран графиков
            Card(
                onClick = onOpenCharts,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(stringResource(R.string.home_chart_title), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // One series carries both curves from the same points, each with its own
                    // colour; the legend texts below use the same colours.
                    val chartSeries = listOf(
                        ChartSeries(series, CurveStyle(chartE2), CurveStyle(chartT)),
                    )
                    // Lab markers are matched case-insensitively and limited to the curve's time
                    // span, so plotted lab values stay within the drawn range.
                    val e2Labs = labResults.filterInRange(series, "E2")
                    val tLabs = labResults.filterInRange(series, "T")
                    CurveChart(
                        series = chartSeries,
                        e2Labs = e2Labs,
                        tLabs = tLabs,
                        options = ChartOptions(true, true),
                        modifier = Modifier.fillMaxWidth().height(180.dp),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.home_legend_e2), style = MaterialTheme.typography.labelMedium, color = chartE2)
                    Text(stringResource(R.string.home_legend_t), style = MaterialTheme.typography.labelMedium, color = chartT)
                    Text(stringResource(R.string.open_charts_hint), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            Text(
                stringResource(R.string.disclaimer),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
        }
    }

    // диалог логирования дозы
    if (showLogDialog) {
        // existing is null, so only the create path is reachable and onConfirmEdit does nothing.
        // The dialog reads the same activeTreatments list as the chips.
        DoseDialog(
            treatments = activeTreatments,
            preselectedTreatmentId = preselectId,
            existing = null,
            onDismiss = { showLogDialog = false },
            onConfirmCreate = { treatment, amount, ts, notes, esterOverride ->
                showLogDialog = false
                CoroutineScope(Dispatchers.IO).launch {
                    // The dialog is hidden before the save starts. The save runs in a fresh
                    // CoroutineScope on Dispatchers.IO that is not tied to this composable, so
                    // leaving the screen does not cancel it.
                    recordDoseLog(repo, treatment, ts, amount, notes, esterOverride, AlarmScheduler(context))
                }
            },
            onConfirmEdit = {},
        )
    }
}

/**
 * Returns results for one marker whose timestamps lie between the curve's first and last point,
 * inclusive. A curve with fewer than two points gives an empty list. Because the bounds are taken
 * from the ends of the list, the curve must be in ascending time order; a reversed list makes
 * min..max an empty range, and nothing passes.
 */
private fun List<LabResult>.filterInRange(curve: List<LevelPoint>, marker: String): List<LabResult> {
    if (curve.size < 2) return emptyList()
    val min = curve.first().timestamp
    val max = curve.last().timestamp
    return filter {
        it.marker.equals(marker, ignoreCase = true) && it.timestamp in min..max
    }
}

@Composable
private fun NowLevelCard(series: List<LevelPoint>) {
    // The last curve point is the current value. pointHoursBefore supplies the comparison point
    // six hours back, or null, in which case the trend line is skipped.
    val now = series.lastOrNull()
    val sixAgo = pointHoursBefore(series, 6.0)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.current_level), style = MaterialTheme.typography.labelMedium)
            // An empty series shows only the no-data text, so the card keeps its place before the
            // first dose is logged.
            if (now == null) {
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.no_data))
            } else {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    // E2 is rounded to whole pg/mL and T is shown to two decimals in ng/mL, both
                    // formatted with the default locale.
                    Text(
                        "≈ ${"%.0f".format(now.e2)}",
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(" pg/mL", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(16.dp))
                    Text(
                        "T ≈ ${"%.2f".format(now.t)} ng/mL",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // шестичасовая дельта как индикатор тренда
                if (sixAgo != null) {
                    // Example: E2 now 180 and 210 six hours earlier gives delta −30, arrow ↘ and a
                    // displayed 30. A delta of exactly zero counts as rising.
                    val delta = now.e2 - sixAgo.e2
                    val arrow = if (delta >= 0) "↗" else "↘"
                    Text(
                        stringResource(R.string.delta_6h, arrow, "%.0f".format(abs(delta))),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Строка «следующего укола»: от суток и больше — по шаблону `daysTemplate`
 * (дни, часы, дата со временем, курс), иначе — часы и минуты или только минуты.
 */
fun nextDoseLine(
    nowMs: Long,
    fireMs: Long,
    name: String,
    daysTemplate: String,
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): String {
    // Long division truncates, so h is whole hours and m is the leftover minutes. Example:
    // 9,300,000 ms gives h = 2 and m = 2,100,000 / 60,000 = 35. A gap of exactly 24 hours or more
    // takes the days branch.
    val deltaMs = fireMs - nowMs
    val h = deltaMs / HOUR_MS
    val m = deltaMs % HOUR_MS / 60_000L
    return if (h >= 24L) {
        // The whole-hour count is split into the two numbers the template expects. The template
        // then receives days, remaining hours, the formatted fire moment and the course name, in
        // that order.
        val (days, remH) = HrtDuration.daysAndHours(h)
        val dayTimeStr = DateTimeFormatter.ofPattern("EEE d HH:mm").withZone(zone).withLocale(locale)
            .format(Instant.ofEpochMilli(fireMs))
        String.format(locale, daysTemplate, days, remH, dayTimeStr, name)
    } else {
        val clock = DateTimeFormatter.ofPattern("HH:mm").withZone(zone).withLocale(locale)
            .format(Instant.ofEpochMilli(fireMs))
        // Under one hour only minutes are printed, for example 45 min; less than a full minute
        // prints 0 min.
        if (h > 0L) {
            // %02d pads the minutes, so 2 h 5 min prints as 2h05 followed by the clock time and
            // the course name.
            String.format(locale, "%dh%02d · %s (%s)", h, m, clock, name)
        } else {
            String.format(locale, "%d min · %s (%s)", m, clock, name)
        }
    }
}

/**
 * «Следующий укол»: ближайшие напоминания курсов, отсортированные по времени.
 */
@Composable
private fun NextDoseCard(treatments: List<Treatment>, doseLogs: List<DoseLog>) {
    // The time is read once per composition and shared by the reminder lookup and the line text,
    // so both use the same instant.
    val nowMillis = System.currentTimeMillis()
    // Courses without a next reminder are dropped. The remaining course-and-time pairs are sorted
    // earliest first.
    val lines = treatments.mapNotNull { t ->
        PharmacokineticEngine.nextReminderFireFor(t, doseLogs, nowMillis)?.let { fire -> t to fire }
    }.sortedBy { it.second }
    // When no course has an upcoming reminder, no card is drawn at all.
    if (lines.isEmpty()) return
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // The heading switches between the singular and plural string depending on how many
            // reminders are listed.
            Text(
                stringResource(if (lines.size == 1) R.string.next_dose else R.string.next_doses),
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(4.dp))
            lines.forEachIndexed { i, (t, fire) ->
                val line = nextDoseLine(
                    nowMs = nowMillis,
                    fireMs = fire,
                    name = t.name,
                    daysTemplate = stringResource(R.string.next_dose_days),
                )
                // Only the first, soonest reminder gets the larger titleMedium style; the rest use
                // bodyMedium.
                Text(
                    line,
                    style = if (i == 0) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

// Заголовок верхней панели: название приложения.
@Composable
private fun AppTitle() {
    Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold)
}

@Composable
private fun SettingsIcon() {
    // The content description gives screen readers a label for this icon-only settings button.
    Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
}

@Composable
private fun AddIcon() {
    // Gives the icon-only add button its accessible label; the button opens the dose dialog
    // without a preselected course.
    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_dose))
}
