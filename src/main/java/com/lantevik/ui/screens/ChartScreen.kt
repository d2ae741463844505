package com.lantevik.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lantevik.R
import com.lantevik.data.model.DoseLog
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.pk.TConfig
import com.lantevik.ui.components.ChartOptions
import com.lantevik.ui.components.ChartSeries
import com.lantevik.ui.components.CurveChart
import com.lantevik.ui.components.CurveStyle
import com.lantevik.ui.components.clampPanHours
import com.lantevik.ui.components.defaultModelToggles
import com.lantevik.ui.components.forecastExtensionHours
import com.lantevik.ui.components.forecastHorizonHours
import com.lantevik.ui.components.panDeltaHours
import com.lantevik.ui.LocalAppContainer
import com.lantevik.ui.theme.chartE2
import com.lantevik.ui.theme.chartLabTrajectory
import com.lantevik.ui.theme.chartT
import com.lantevik.ui.theme.chartTWhs
import com.lantevik.ui.theme.chartWhs
import com.lantevik.ui.theme.labDot
import com.lantevik.ui.theme.tealTertiary
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** One hour in milliseconds. */
private const val HOUR_MS = 3_600_000L
/**
 * Window range limits in hours: 6 h up to 7200 h (300 days). The buttons and the pinch both clamp
 * to them, and the presets 24, 168 and 720 lie inside.
 */
private const val MAX_RANGE_H = 7200L
private const val MIN_RANGE_H = 6L

/**
 * Connects the engine to the chart. Reads reactively from the repository so
 * the chart re-renders when a treatment, a dose or a lab result changes.
 *
 * Gestures: horizontal pan (drag) + pinch zoom; a button resets the pan to
 * now. With auto-calibration enabled, the engine's automatic calibration runs
 * right here, so the displayed curve is refitted on every data change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChartScreen() {
    val container = LocalAppContainer.current
    // Collected directly from the repository and settings flows.
    val treatments by container.repository.allTreatments.collectAsState(initial = emptyList())
    val doseLogs by container.repository.allDoseLogs.collectAsState(initial = emptyList())
    val labResults by container.repository.allLabResults.collectAsState(initial = emptyList())
    val tConfig by container.settings.tConfig.collectAsState(initial = TConfig())
    val autoCal by container.settings.autoCalibrate.collectAsState(initial = false)
    // Time zone for drawing the curves: the configured chart zone, or the
    // device default while none is set.
    val chartTzSource by container.settings.chartTimezone.collectAsState(initial = null)
    val chartZone = remember(chartTzSource) {
        // An unrecognised ID makes getTimeZone return GMT rather than throw. The device default
        // therefore applies only while the setting is null or the lookup throws.
        chartTzSource?.let { id -> runCatching { TimeZone.getTimeZone(id) }.getOrNull() }
            ?: TimeZone.getDefault()
    }
    var rangeHours by remember { mutableLongStateOf(24L) }
    // Positive panHours shifts the window into the past and negative into the future. Example: a
    // pan of 48 puts the right edge two days before now, plus any forecast extension.
    var panHours by remember { mutableLongStateOf(0L) }
    var showT by remember { mutableStateOf(true) }
    var showLabs by remember { mutableStateOf(true) }
    var showEse by remember { mutableStateOf(true) }
    var showTfs by remember { mutableStateOf(true) }
    // WHS starts off; the profile defaults below may switch it on.
    var showWhs by remember { mutableStateOf(false) }
    // LAB TRACK: interpolation between E2 lab values, not a pharmacokinetic
    // model. Off by default and not part of defaultModelToggles, so it stays
    // the user's own switch regardless of which PK models are active.
    var showLabTrack by remember { mutableStateOf(false) }
    // CLOUD band around the ESE curve, drawn semi-transparent. Default OFF.
    var showCloud by remember { mutableStateOf(false) }
    // Lets LAB TRACK extend past the newest E2 lab value. Default off.
    var showLabTrackExtend by remember { mutableStateOf(false) }
    // One-shot default from the therapy profile: show exactly the models the
    // profile uses, once treatments first exist in this session. A manual
    // chip choice afterwards sticks (the flag prevents re-deriving on every
    // emission).
    var modelTogglesInitialized by remember { mutableStateOf(false) }
    // Keyed on treatments, so this re-runs on every emission; the flag makes only the first
    // non-empty list count.
    LaunchedEffect(treatments) {
        if (!modelTogglesInitialized && treatments.isNotEmpty()) {
            val toggles = defaultModelToggles(
                treatments.filter { it.usesProfileModel }.map { it.pkModel }.toSet(),
            )
            // getValue throws NoSuchElementException if defaultModelToggles leaves out one of
            // these keys.
            showEse = toggles.getValue("ESE")
            showTfs = toggles.getValue("TFS")
            showWhs = toggles.getValue("WHS")
            modelTogglesInitialized = true
        }
    }
    // Dose forecast overlay. Default off.
    var showForecast by remember { mutableStateOf(false) }
    var showExtrema by remember { mutableStateOf(false) }
    var chartWidthPx by remember { mutableIntStateOf(0) }
    // Re-anchor the window once a minute so "now" stays current.
    var tick by remember { mutableIntStateOf(0) }
    // Runs for as long as the screen is composed and is cancelled with it. Each increment
    // refreshes nowMs.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            tick++
        }
    }
    // Auto-calibration per model, computed off the main thread whenever its
    // inputs change; empty while auto-calibration is off.
    val autoByModel by produceState(
        initialValue = emptyMap<String, PharmacokineticEngine.AutoCalibrated>(),
        treatments,
        doseLogs,
        labResults,
        tConfig,
        autoCal,
    ) {
        // produceState restarts on any key change and cancels an unfinished calibration. With
        // auto-calibration off, no engine pass runs.
        value = if (!autoCal) emptyMap()
        else withContext(Dispatchers.Default) {
            autoByModel(mutableStateOf(treatments), mutableStateOf(doseLogs), mutableStateOf(labResults), mutableStateOf(tConfig))
        }
    }
    // The forecast horizon follows the longest forecast interval among the
    // active treatments; treatments without one are ignored.
    val activeTreatments = treatments.filter { it.isActive }
    // The forecast chip is disabled whenever this is null.
    val forecastHorizonH = forecastHorizonHours(
        activeTreatments.mapNotNull { it.forecastIntervalDays }.maxOrNull(),
    )
    // tick is read so "now" (and with it the fixed window right edge) follows
    // the once-a-minute re-anchor.
    val nowMs = remember(tick) { System.currentTimeMillis() }
    // Pan reach into the past, measured from the earliest logged dose.
    val earliestDoseMs = doseLogs.minOfOrNull { it.timestamp } ?: nowMs
    // Counts whole hours from the earliest dose to now, plus the window's width; integer division
    // drops a partial hour. maxOf keeps the reach at zero when the earliest dose lies after now.
    val maxPanHours = maxOf((nowMs - earliestDoseMs) / HOUR_MS + rangeHours, 0L)
    // With the forecast off the future reach is 0, so clampPanHours keeps the window from moving
    // past now.
    val futurePanHorizon = if (showForecast) forecastHorizonH ?: 0L else 0L
    // Hours from now to the first forecast dose; limits how far the window
    // extends into the forecast space.
    val firstForecastGapHours = remember(treatments, doseLogs, forecastHorizonH) {
        // A null horizon means no gap. This block reads its own clock rather than nowMs, and it is
        // recomputed only when treatments, dose logs or the horizon change. It covers all
        // treatments, not only the active ones.
        forecastHorizonH ?: return@remember null
        val horizonMs = forecastHorizonH * HOUR_MS
        val now = System.currentTimeMillis()
        val fc = treatments.flatMap {
            PharmacokineticEngine.generateForecastDoses(
                it,
                doseLogs,
                now + horizonMs,
                now,
            )
        }
        // The gap is truncated to whole hours, so a forecast dose 90 minutes ahead gives 1. The
        // result is null when no treatment yields a forecast dose.
        fc.minOfOrNull { it.timestamp }?.let { (it - now) / HOUR_MS }
    }
    // There is no extension unless the forecast is on and a horizon exists.
    val forecastExtensionH = if (showForecast && forecastHorizonH != null) {
        forecastExtensionHours(rangeHours, forecastHorizonH, firstForecastGapHours)
    } else {
        0L
    }
    // Window right edge: now, shifted by the user's pan (hours into the past)
    // and extended into the empty forecast space while the toggle is on.
    val endMs = nowMs - panHours * HOUR_MS + forecastExtensionH * HOUR_MS
    val startMs = endMs - rangeHours * HOUR_MS

    // ── Gestures ─────────────────────────────────────────────────────────────
    // The gesture handler reads the CURRENT clamp inputs through
    // rememberUpdatedState, so a change of these values does not restart it.
    val updatedFuturePanHorizon by rememberUpdatedState(futurePanHorizon)
    val updatedMaxPanHours by rememberUpdatedState(maxPanHours)
    val updatedForecastExtensionH by rememberUpdatedState(forecastExtensionH)
    // Fractional residual from the drag→hours conversion, carried across
    // gesture callbacks (see panDeltaHours).
    var panResidual by remember { mutableStateOf(0.0) }
    // Fractional hours of range left over by pinch zoom, carried the same way.
    var zoomResidual by remember { mutableStateOf(0.0) }

    // ── Build chart series ───────────────────────────────────────────────────
    // Forecast doses, generated off the main thread.
    val forecastDoses by produceState(
        initialValue = emptyList<DoseLog>(),
        treatments,
        doseLogs,
        showForecast,
        endMs,
        forecastHorizonH,
    ) {
        // Keyed on endMs, so every pan or zoom step regenerates the forecast doses. The result is
        // used only while showForecast is on.
        withContext(Dispatchers.Default) {
            forecastDoses(this@produceState, forecastHorizonH, mutableStateOf(showForecast), mutableStateOf(treatments), endMs, mutableStateOf(doseLogs))
        }
    }
    // The chart data is computed OFF the main thread: every pan/zoom/toggle
    // changes the keys, which cancels and restarts this computation, so a
    // gesture never blocks the UI on an engine pass and the last completed
    // result stays visible until the new one is ready. First composition
    // shows the empty state briefly, then the curves.
    val curves by produceState(
        initialValue = emptyList<ChartCurve>(),
        autoByModel, doseLogs, startMs, endMs,
        showEse, showTfs, showWhs, showForecast,
        showLabTrack, showLabTrackExtend, showCloud,
        labResults, treatments, tConfig,
    ) {
        // rangeHours reaches the keys through startMs. nowMs is passed in but is not a key, so a
        // change to it alone keeps the previous curves until some key changes.
        withContext(Dispatchers.Default) {
            produceCurves(
                startMs, endMs,
                showLabTrack, rangeHours, treatments, doseLogs, labResults,
                showLabTrackExtend,
                showEse, showTfs, showWhs, autoByModel, tConfig,
                showForecast, nowMs, showCloud,
            )
        }
    }

    // Lab markers are limited to the time span of the computed curve points.
    val curvePointsForPositions = curves.flatMap { it.points }
    // With fewer than two points the span collapses to 0..0. The chart is not drawn in that case,
    // so the filtered labs go unused.
    val (labSpanFrom, labSpanTo) = if (curvePointsForPositions.size >= 2) {
        curvePointsForPositions.minOf { it.timestamp } to curvePointsForPositions.maxOf { it.timestamp }
    } else {
        0L to 0L
    }
    // The marker match ignores case. E2 labs are always collected; T labs only while showT is on.
    val e2Labs = labResults.filter {
        it.marker.equals("E2", true) && it.timestamp in labSpanFrom..labSpanTo
    }
    val tLabs = if (showT) {
        labResults.filter {
            it.marker.equals("T", true) && it.timestamp in labSpanFrom..labSpanTo
        }
    } else {
        emptyList()
    }
    // Destructuring takes model, points and cloud in ChartCurve's declared order. Any model name
    // not listed here gets the teal style, which matches the TFS legend lines below.
    val series = curves.map { (model, points, cloud) ->
        when (model) {
            "ESE" -> ChartSeries(points, CurveStyle(chartE2), CurveStyle(chartT), cloud = cloud)
            "LAB" -> ChartSeries(points, CurveStyle(chartLabTrajectory, true), null, false)
            "WHS" -> ChartSeries(points, CurveStyle(chartWhs), CurveStyle(chartTWhs, true))
            "LABX" -> ChartSeries(points, CurveStyle(chartLabTrajectory.copy(alpha = 0.55f), true), null, false)
            else -> ChartSeries(points, CurveStyle(tealTertiary), CurveStyle(chartT, true))
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TopAppBar(title = { Text(stringResource(R.string.chart_title)) })
        Spacer(Modifier.height(8.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A preset chip shows as selected only at exactly 24, 168 or 720 h. After a zoom to
            // any other range, none is selected.
            FilterChip(rangeHours == 24L, { rangeHours = 24; }, { Text(stringResource(R.string.range_24h)) })
            FilterChip(rangeHours == 168L, { rangeHours = 168; }, { Text(stringResource(R.string.range_7d)) })
            FilterChip(rangeHours == 720L, { rangeHours = 720; }, { Text(stringResource(R.string.range_30d)) })
            Spacer(Modifier.width(4.dp))
            // Halves the range: 24 → 12 → 6, and the button disables at the 6 h floor.
            FilledTonalIconButton(
                onClick = { rangeHours = (rangeHours / 2).coerceIn(MIN_RANGE_H, MAX_RANGE_H) },
                enabled = rangeHours > MIN_RANGE_H,
            ) { Icon(Icons.Filled.Remove, stringResource(R.string.zoom_out)) }
            // Doubles the range up to the cap. From 24 h it reaches 6144 h, then 7200 h, and then
            // disables.
            FilledTonalIconButton(
                onClick = { rangeHours = (rangeHours * 2).coerceAtMost(MAX_RANGE_H) },
                enabled = rangeHours < MAX_RANGE_H,
            ) { Icon(Icons.Filled.Add, stringResource(R.string.zoom_in)) }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(showT, { showT = !showT }, { Text(stringResource(R.string.show_testosterone)) })
            FilterChip(showLabs, { showLabs = !showLabs }, { Text(stringResource(R.string.show_labs)) })
            // NOT set by defaultModelToggles. Disabled while there is no
            // forecast horizon to show.
            FilterChip(
                showForecast, {
                    showForecast = !showForecast
                    // Without the forecast the window must not stay panned
                    // into the future: snap such a pan back to now.
                    if (!showForecast) panHours = maxOf(panHours, 0L)
                }, { Text(stringResource(R.string.show_forecast)) },
                enabled = forecastHorizonH != null,
            )
            FilterChip(showExtrema, { showExtrema = !showExtrema },
                { Text(stringResource(R.string.show_extrema)) })
        }
        Spacer(Modifier.height(8.dp))
        // The model toggles scroll horizontally on narrow screens.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The cloud is drawn around the ESE curve, so switching ESE off also clears the cloud.
            // The cloud chip stays disabled while ESE is off.
            FilterChip(showEse, { showEse = !showEse; if (!showEse) showCloud = false },
                { Text(stringResource(R.string.show_ese)) })
            FilterChip(showTfs, { showTfs = !showTfs },
                { Text(stringResource(R.string.show_tfs)) })
            FilterChip(showWhs, { showWhs = !showWhs },
                { Text(stringResource(R.string.show_whs)) })
            FilterChip(showLabTrack, { showLabTrack = !showLabTrack },
                { Text(stringResource(R.string.show_lab_track)) })
            // Only offered while LAB TRACK itself is on.
            FilterChip(showLabTrackExtend,
                { showLabTrackExtend = !showLabTrackExtend },
                { Text(stringResource(R.string.show_lab_track_extend)) },
                enabled = showLabTrack)
            FilterChip(showCloud, { showCloud = !showCloud },
                { Text(stringResource(R.string.show_cloud)) }, enabled = showEse)
        }
        Spacer(Modifier.height(12.dp))

        val pointerModifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { chartWidthPx = it.width }
            .pointerInput(Unit) {
                // Reads only the updated* values -> never restarts mid-drag.
                detectTransformGestures { centroid, pan, zoom, _ ->
                    if (chartWidthPx <= 0) return@detectTransformGestures
                    // Horizontal pan; the fractional rest of the drag is
                    // carried over to the next callback.
                    val (shift, residual) = panDeltaHours(pan.x, chartWidthPx, rangeHours, panResidual)
                    panResidual = residual
                    if (shift != 0L) {
                        // The bounds come from the rememberUpdatedState values, so a changed
                        // forecast toggle or dose history reaches the running handler without
                        // restarting it.
                        panHours = clampPanHours(panHours + shift, updatedFuturePanHorizon, updatedMaxPanHours)
                    }
                    // Pinch zoom around the gesture focus point; a neutral or
                    // invalid zoom factor is ignored.
                    if (zoom != 1f && zoom > 0f) {
                        val frac = (centroid.x.toDouble() / chartWidthPx).coerceIn(0.0, 1.0)
                        // A zoom factor above 1 (fingers apart) shrinks the range. The cast
                        // truncates, so 24 h / 1.05 gives 22 h and carries 0.86 h to the next
                        // step; the result is then clamped to 6..7200 h.
                        val exactRange = rangeHours / zoom + zoomResidual
                        val newRange = exactRange.toLong().coerceIn(MIN_RANGE_H, MAX_RANGE_H)
                        zoomResidual = if (newRange == exactRange.toLong()) exactRange - newRange else 0.0
                        if (newRange != rangeHours) {
                            // Anchor the time the finger points at
                            val endNow = nowMs - panHours * HOUR_MS + updatedForecastExtensionH * HOUR_MS
                            // The zoom keeps the instant under the finger at the same fraction of
                            // the width. Example: range 24 h, zoom 2, finger at mid-width, no pan
                            // and no extension. Then focal = now − 12 h and the new range is 12 h.
                            // The new end is focal + 6 h = now − 6 h, so the new pan is 6 h. The
                            // forecast extension added to endNow is taken back out of the new pan.
                            val focalMs = endNow - ((1.0 - frac) * rangeHours * HOUR_MS).toLong()
                            val newEnd = focalMs + ((1.0 - frac) * newRange * HOUR_MS).toLong()
                            // Integer division truncates toward zero, so the anchor holds only to
                            // the whole hour. A result of 2.5 h becomes a pan of 2 h, and −2.5 h
                            // becomes −2 h.
                            val newPan = (nowMs + updatedForecastExtensionH * HOUR_MS - newEnd) / HOUR_MS
                            panHours = clampPanHours(newPan, updatedFuturePanHorizon, updatedMaxPanHours)
                            rangeHours = newRange
                        }
                    }
                }
            }

        // The gesture modifier sits on the whole card, so drags over the legend also pan and zoom.
        Card(modifier = pointerModifier) {
            Column(Modifier.padding(12.dp)) {
                // A curve needs at least two points to be drawn.
                if (curves.isNotEmpty() && curvePointsForPositions.size >= 2) {
                    val options = ChartOptions(showT, showLabs, showExtrema, nowMs)
                    // Dose ghost markers only while the forecast toggle is on
                    val marks = if (showForecast) forecastDoses else emptyList()
                    CurveChart(
                        series = series,
                        e2Labs = e2Labs,
                        tLabs = tLabs,
                        options = options,
                        modifier = Modifier.fillMaxWidth().height(320.dp),
                        forecastDoses = marks,
                        realDoses = doseLogs,
                        zone = chartZone,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Shown only while panned. Resetting the pan returns the right edge to now
                    // plus any forecast extension.
                    if (panHours != 0L) {
                        TextButton(onClick = { panHours = 0 }) { Text(stringResource(R.string.jetzt)) }
                    }
                    // Legend
                    curves.forEach { curve ->
                        when (curve.model) {
                            "ESE" -> {
                                Text(stringResource(R.string.legend_ese_e2), color = chartE2, style = MaterialTheme.typography.labelMedium)
                                if (showT) Text(stringResource(R.string.legend_ese_t), color = chartT, style = MaterialTheme.typography.labelMedium)
                            }
                            "WHS" -> {
                                Text(stringResource(R.string.legend_whs_e2), color = chartWhs, style = MaterialTheme.typography.labelMedium)
                                if (showT) Text(stringResource(R.string.legend_whs_t), color = chartTWhs, style = MaterialTheme.typography.labelMedium)
                            }
                            // LAB/LABX are interpolations between measured
                            // values, not PK models — neither gets its own
                            // generic legend line; LABX's separate, explicit
                            // transparency note just below this loop is the
                            // one place its caveat lives.
                            "LAB", "LABX" -> Unit
                            else -> {
                                Text(stringResource(R.string.legend_tfs_e2), color = tealTertiary, style = MaterialTheme.typography.labelMedium)
                                if (showT) Text(stringResource(R.string.legend_tfs_t), color = chartT, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                    if (showLabs) {
                        Text(stringResource(R.string.legend_labs), color = labDot, style = MaterialTheme.typography.labelMedium)
                    }
                    if (showForecast && forecastDoses.isNotEmpty()) {
                        Text(stringResource(R.string.legend_forecast_dose),
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.labelMedium)
                    }
                    if (showExtrema) {
                        Text(stringResource(R.string.legend_extrema),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium)
                    }
                    // Labelled only when a LAB curve with at least two points reached the chart,
                    // not merely when the toggle is on.
                    if (showLabTrack && curves.any { it.model == "LAB" && it.points.size >= 2 }) {
                        Text(stringResource(R.string.legend_lab_track),
                            color = chartLabTrajectory,
                            style = MaterialTheme.typography.labelMedium)
                    }
                    if (showCloud && showEse && curves.any { it.model == "ESE" && it.cloud.isNotEmpty() }) {
                        Text(stringResource(R.string.legend_cloud),
                            color = chartE2.copy(alpha = 0.55f),
                            style = MaterialTheme.typography.labelMedium)
                    }
                    // Shown only when LAB TRACK's extension actually produced
                    // a curve, not merely when its toggle is on — as with the
                    // model legend lines above, only what reached the chart
                    // gets labelled.
                    if (showLabTrack && showLabTrackExtend
                        && curves.any { it.model == "LABX" && it.points.size >= 2 }) {
                        Text(stringResource(R.string.legend_lab_track_extend),
                            color = chartLabTrajectory.copy(alpha = 0.55f),
                            style = MaterialTheme.typography.labelMedium)
                        Text(
                            text = stringResource(R.string.lab_track_extend_warning),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    Text(stringResource(R.string.drag_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                } else {
                    Text(stringResource(R.string.no_data), modifier = Modifier.padding(vertical = 32.dp), style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}
