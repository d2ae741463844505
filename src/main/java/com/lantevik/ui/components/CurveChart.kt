/*
 * Draws pharmacokinetic level curves on a Compose Canvas, with E₂ on the left axis and optionally
 * T on the right, plus lab points, dose markers, uncertainty clouds, extrema and a "now" line. It
 * also holds pure helpers for axis ticks, pan conversion, axis rounding, model toggles, sampling
 * step and forecast horizon. CurveChart takes one time span from the points of every series,
 * derives rounded axis maxima with niceCeil, and maps data to pixels through local xOf/yE2/yT. It
 * then paints in layers: grid and labels, forecast bars, clouds, curves and extrema, labs, real
 * doses, and the now line. Extrema are cached with remember keyed on series and options, and
 * formatters are keyed on zone. Native text Paints live in a file-level map shared by every draw.
 */
package com.lantevik.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.pk.LevelPoint
import com.lantevik.pk.PharmacokineticEngine
import com.lantevik.ui.theme.labDot
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Unit captions drawn above the left (E₂) and right (T) axes by drawAxisUnit.
 */
private const val E2_UNIT = "pg/mL"
private const val T_UNIT = "ng/mL"

/**
 * Instants (ms) of the X-axis ticks strictly after [t0] and up to [t1].
 * Steps of 24 h or more are aligned on local midnight in [zone];
 * shorter steps start at the next whole hour.
 */
fun xLabelTicks(t0: Long, t1: Long, stepHours: Long, zone: TimeZone = TimeZone.getDefault()): List<Long> {
    // An empty or reversed range, or a non-positive step, yields no ticks.
    if (t1 <= t0 || stepHours <= 0L) return emptyList()
    // The Calendar works in the given zone, so the fields set below are local wall-clock fields.
    val cal = Calendar.getInstance(zone)
    cal.timeInMillis = t0
    // Day-or-longer steps snap to local midnight of t0's day, then advance by whole step-days
    // until strictly after t0. For example, stepHours 120 gives days 5, so t0 at 10:00 on day D
    // gives a first tick at midnight of D+5.
    if (stepHours >= 24L) {
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val days = (stepHours / 24L).toInt().coerceAtLeast(1)
        // The comparison is <=, so a tick falling exactly on t0 is skipped, as the contract says.
        while (cal.timeInMillis <= t0) {
            cal.add(Calendar.DAY_OF_MONTH, days)
        }
    } else {
        // Sub-day steps truncate to the hour and then move one hour at a time, so the first tick
        // is always the next whole hour whatever stepHours is. For example, t0 at 09:00 exactly
        // with step 3 gives 10, 13, 16 and so on.
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        while (cal.timeInMillis <= t0) {
            cal.add(Calendar.HOUR_OF_DAY, 1)
        }
    }
    val out = ArrayList<Long>()
    var t = cal.timeInMillis
    // t1 is inclusive, unlike t0.
    while (t <= t1) {
        out.add(t)
        if (stepHours >= 24L) {
            // Adding DAY_OF_MONTH keeps ticks on local midnight even across 23- or 25-hour days,
            // whereas the sub-day branch adds raw hours.
            cal.add(Calendar.DAY_OF_MONTH, (stepHours / 24L).toInt().coerceAtLeast(1))
        } else {
            cal.add(Calendar.HOUR_OF_DAY, stepHours.toInt())
        }
        t = cal.timeInMillis
    }
    return out
}

/**
 * Converts a horizontal drag of [panPx] pixels into whole hours, carrying the
 * fractional remainder over to the next call.
 */
fun panDeltaHours(panPx: Float, chartWidthPx: Int, rangeHours: Long, residualHours: Double): Pair<Long, Double> {
    // For a zero width or range, no hours are produced and the carried residual is returned
    // unchanged.
    if (chartWidthPx <= 0 || rangeHours <= 0L) return 0L to residualHours
    // The drag is converted as a fraction of the width times the visible hours, plus the carry.
    // For example, 150 px on 600 px over 48 h with residual 0.3 gives 12.3, returned as 12 and
    // 0.3.
    val total = panPx / chartWidthPx * rangeHours + residualHours
    // toLong truncates toward zero, so a leftward drag of −12.3 yields −12 with a −0.3 carry,
    // keeping the remainder's sign.
    val whole = total.toLong()
    return whole to (total - whole)
}

/** Rounds [value] up to 1, 2, 2.5, 5 or 10 times a power of ten. */
fun niceCeil(value: Double): Double {
    // A zero or negative value gives a fixed 100.0 instead of reaching log10.
    if (value <= 0.0) return 100.0
    // exp is the largest power of ten not above the value, so f lies in [1, 10). For example, 73
    // gives exp 10 and f 7.3, rounding to 100; 230 gives f 2.3, rounding to 250; 100 stays 100.
    val exp = 10.0.pow(floor(log10(value)))
    val f = value / exp
    val nice = when {
        f <= 1.0 -> 1.0
        f <= 2.0 -> 2.0
        f <= 2.5 -> 2.5
        f <= 5.0 -> 5.0
        else -> 10.0
    }
    return nice * exp
}

/** Enables the models in use; falls back to TFS when none of them is. */
fun defaultModelToggles(pkModelsUsed: Set<String>): Map<String, Boolean> {
    // Each of the three flags reflects membership of that exact name in the set.
    val toggles = mapOf(
        "ESE" to ("ESE" in pkModelsUsed),
        "TFS" to ("TFS" in pkModelsUsed),
        "WHS" to ("WHS" in pkModelsUsed),
    )
    // When no flag is set, whether the set is empty or holds only other names, adding the pair
    // overwrites TFS to true.
    return if (toggles.values.none { it }) toggles + ("TFS" to true) else toggles
}

/** Sampling step in milliseconds for a visible range of [rangeHours]. */
fun stepForRange(rangeHours: Long): Long = when {
    // The step is 15 minutes up to 12 h, 30 minutes up to 24 h, and one hour beyond.
    rangeHours <= 12L -> 900_000L
    rangeHours <= 24L -> 1_800_000L
    else -> 3_600_000L
}

/** Forecast horizon: twelve times the longest interval, bounded to 720–8760 h. */
fun forecastHorizonHours(maxIntervalDays: Double?): Long? {
    // A null, zero or negative interval means no forecast horizon.
    if (maxIntervalDays == null || maxIntervalDays <= 0.0) return null
    // For example, 7 days gives 2016 h and is kept; 1 day gives 288 h and is raised to 720; 60
    // days gives 17280 h and is capped at 8760.
    return (maxIntervalDays * 24.0 * 12.0).toLong().coerceIn(720L, 8760L)
}

/**
 * Hours to extend the view forward: the larger of a third of the range and the first-slot gap plus
 * 12 h, capped at the horizon. For example, range 72 and gap 30 give max(24, 42) = 42; a null gap
 * counts as 0, giving at least 12.
 */
fun forecastExtensionHours(rangeHours: Long, horizonHours: Long, firstSlotGapHours: Long?): Long {
    // A non-positive horizon disables any extension.
    if (horizonHours <= 0L) return 0L
    val toFirstSlot = (firstSlotGapHours ?: 0L) + 12L
    return maxOf(rangeHours / 3L, toFirstSlot).coerceIn(0L, horizonHours)
}

/** Negative values pan into the future, positive values into the past. */
fun clampPanHours(panHours: Long, futureHorizonHours: Long, maxPastHours: Long): Long =
    panHours.coerceIn(-futureHorizonHours.coerceAtLeast(0L), maxPastHours.coerceAtLeast(0L))

/** Closest point lying at least [hours] before the last point of [points]. */
fun pointHoursBefore(points: List<LevelPoint>, hours: Double): LevelPoint? {
    // An empty list has no last point and gives null.
    val last = points.lastOrNull() ?: return null
    var best: LevelPoint? = null
    var bestGap = Double.MAX_VALUE
    for (p in points) {
        // The gap is measured in hours back from the last point; the last point itself has gap 0,
        // so it qualifies only when hours is 0 or less.
        val gap = (last.timestamp - p.timestamp) / PharmacokineticEngine.HOUR_MS
        // The strict < keeps the earliest-listed point among equal gaps; if no point is far enough
        // back, the result stays null.
        if (gap >= hours && gap < bestGap) {
            bestGap = gap
            best = p
        }
    }
    return best
}

/**
 * Chart canvas des courbes E₂ (axe gauche, pg/mL) et optionnellement
 * testostérone totale (axe droit, ng/mL). Rendu personnalisé via Canvas :
 * courbe prédite, cônes d'incertitude, marqueurs d'extrema, points labo,
 * injections et ligne « maintenant ».
 *
 * [series] permet plusieurs courbes PK superposées.
 * [forecastDoses] trace de fines barres verticales aux injections prévues,
 * [realDoses] de petits triangles sur l'axe aux injections effectuées.
 */
@Composable
fun CurveChart(
    series: List<ChartSeries>,
    e2Labs: List<LabResult>,
    tLabs: List<LabResult>,
    options: ChartOptions,
    modifier: Modifier,
    forecastDoses: List<DoseLog> = emptyList(),
    realDoses: List<DoseLog> = emptyList(),
    zone: TimeZone = TimeZone.getDefault(),
) {
    // Colours driven by the active theme, resolved once in @Composable scope.
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val nowLineColor = MaterialTheme.colorScheme.tertiary
    // Forecast markers use the tertiary colour at 85% alpha, and real-dose markers use
    // onSurfaceVariant at 55%, so both read as secondary to the curves.
    val forecastMarkerColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.85f)
    val realDoseMarkerColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)

    // Extrema per series (E₂, then T when the series has a T curve), computed
    // only when the series or options change rather than on every draw.
    val extremaBySeries = remember(series, options) {
        // This yields one pair per series in the same order as series, so extremaBySeries[sIdx]
        // later lines up with its series. The T list is null when the series has no T style.
        series.map { s ->
            val e2Ex = if (s.showExtrema) PharmacokineticEngine.detectExtrema(s.points, { it.e2 }, 2.0)
            else emptyList()
            val tEx = if (s.showExtrema && s.tStyle != null)
                PharmacokineticEngine.detectExtrema(s.points, { it.t }, 0.02)
            else null
            e2Ex to tEx
        }
    }

    // Time-of-day formatter for injection timing markers — cached per zone so it
    // isn't re-allocated every recomposition.
    val markerTimeFmt = remember(zone) {
        // Each formatter carries the zone, so marker and axis labels show wall-clock time in that
        // zone rather than the device default.
        SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = zone }
    }
    val xAxisHourFmt = remember(zone) {
        SimpleDateFormat("HH'h'", Locale.getDefault()).apply { timeZone = zone }
    }
    val xAxisDayFmt = remember(zone) {
        SimpleDateFormat("dd/MM", Locale.getDefault()).apply { timeZone = zone }
    }

    Canvas(modifier) {
        // The span comes from all series together, so every curve shares one X scale.
        val allPoints = series.flatMap { it.points }
        // Fewer than two points give no span to plot, so nothing is drawn.
        if (allPoints.size < 2) return@Canvas

        // Both sides reserve 42 dp, so the plot width is the same whether or not the right T axis
        // is shown.
        val padLeft = 42.dp.toPx()
        val padRight = 42.dp.toPx()
        val padTop = 26.dp.toPx()
        val padBottom = 26.dp.toPx()
        val w = size.width - padLeft - padRight
        val h = size.height - padTop - padBottom
        // A canvas smaller than its padding has no plot area.
        if (w <= 0f || h <= 0f) return@Canvas

        val t0 = allPoints.minOf { it.timestamp }
        val t1 = allPoints.maxOf { it.timestamp }
        // Equal first and last timestamps would make xOf divide by zero.
        if (t1 <= t0) return@Canvas

        // T labs are converted to ng/mL so they share the right axis with the curve's T values.
        val tLabsNg = tLabs.map { it.copy(value = PharmacokineticEngine.convertTToNgMl(it.value, it.unit)) }

        // The E₂ maximum is floored at 50 before rounding, so low or flat curves still get a
        // usable axis; a peak of 180 gives 200. Labs count only when they are shown.
        val e2Max = niceCeil(maxOf(
            allPoints.maxOf { it.e2 },
            if (options.showLabs) e2Labs.maxOfOrNull { it.value } ?: 0.0 else 0.0,
            50.0,
        ))
        // T gets 10% headroom before rounding; a max of 6.5 becomes 7.15, then 10. If every value
        // is 0, niceCeil returns 100.
        val tMax = niceCeil(
            1.1 * maxOf(
                allPoints.maxOf { it.t },
                if (options.showLabs) tLabsNg.maxOfOrNull { it.value } ?: 0.0 else 0.0,
            )
        )

        // Linear mapping puts t0 at padLeft and t1 at the right edge. Y is inverted, so 0 sits on
        // the baseline padTop+h and the axis maximum sits at padTop.
        fun xOf(ms: Long) = padLeft + (ms - t0).toFloat() / (t1 - t0) * w
        fun yE2(v: Double) = padTop + (1f - (v / e2Max).toFloat()) * h
        fun yT(v: Double) = padTop + (1f - (v / tMax).toFloat()) * h

        // Grille et axes
        drawGrid(gridColor, padLeft, padTop, w, h, 4)
        // These five labels fall on the same lines drawGrid draws with its 4 rows.
        drawLeftYLabels(labelColor, e2Max, padLeft, padTop, h)
        drawAxisUnit(E2_UNIT, padLeft - 6.dp.toPx(), padTop - 6.dp.toPx(), Paint.Align.RIGHT)
        // The right axis appears only when T is enabled and at least one series has a T style.
        if (options.showT && series.any { it.tStyle != null }) {
            drawRightYLabels(labelColor, tMax, padLeft + w, padTop, h)
            drawAxisUnit(T_UNIT, padLeft + w + 6.dp.toPx(), padTop - 6.dp.toPx(), Paint.Align.LEFT)
        }
        drawXLabels(labelColor, t0, t1, padLeft, padTop + h, w, zone, xAxisHourFmt, xAxisDayFmt)

        // Injections prévues : fines barres verticales
        if (forecastDoses.isNotEmpty()) {
            // The label paint comes from the shared cache, so this does not allocate per frame
            // once it exists.
            val labelPaint = textPaint(forecastMarkerColor, 10f, Paint.Align.CENTER)
            forecastDoses.forEach { dose ->
                if (dose.timestamp in t0..t1) {
                    // Doses outside [t0, t1] are skipped, since xOf would place them beyond the
                    // plot.
                    val x = xOf(dose.timestamp)
                    // The dashed bar runs from the triangle's tip at 14 dp below the top down to
                    // the baseline.
                    drawLine(
                        color = forecastMarkerColor,
                        start = Offset(x, padTop + 14.dp.toPx()),
                        end = Offset(x, padTop + h),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
                    )
                    // The triangle points down, with its base 6 dp and its tip 14 dp below padTop,
                    // so its tip meets the top of the bar.
                    val tri = Path().apply {
                        val s = 4.dp.toPx()
                        moveTo(x, padTop + 14.dp.toPx())
                        lineTo(x - s, padTop + 6.dp.toPx())
                        lineTo(x + s, padTop + 6.dp.toPx())
                        close()
                    }
                    drawPath(tri, forecastMarkerColor)
                    // The HH:mm label baseline sits 3 dp below padTop, just above the triangle.
                    drawContext.canvas.nativeCanvas.drawText(
                        markerTimeFmt.format(Date(dose.timestamp)),
                        x,
                        padTop + 3.dp.toPx(),
                        labelPaint,
                    )
                }
            }
        }

        // Cônes d'incertitude
        val cloudPaths = mutableListOf<Pair<Color, Path>>()
        // All clouds are built before any curve, so curves paint over them. Each sub-list is its
        // own polyline using only E₂ values, stroked at 15% alpha of the series colour; sub-lists
        // shorter than two points are skipped.
        for (ws in series) {
            val cloud = ws.cloud ?: continue
            for (sub in cloud) {
                if (sub.size >= 2) {
                    val p = Path()
                    sub.forEachIndexed { i, pt ->
                        val x = xOf(pt.timestamp); val y = yE2(pt.e2)
                        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                    }
                    cloudPaths.add(ws.e2Style.color.copy(alpha = 0.15f) to p)
                }
            }
        }
        for ((color, p) in cloudPaths) {
            drawPath(p, color, style = Stroke(width = 1.5.dp.toPx()))
        }

        // Courbe(s) PK : une par série
        series.forEachIndexed { sIdx, ws ->
            if (ws.points.size >= 2) {
                // The E₂ polyline follows the series points in list order.
                val p = Path()
                ws.points.forEachIndexed { i, pt ->
                    val x = xOf(pt.timestamp); val y = yE2(pt.e2)
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                // Dashed series use a 12/10 px dash pattern, and solid ones pass no effect.
                drawPath(
                    p,
                    ws.e2Style.color,
                    style = Stroke(
                        width = 2.5.dp.toPx(),
                        pathEffect = if (ws.e2Style.dashed) PathEffect.dashPathEffect(floatArrayOf(12f, 10f)) else null,
                    ),
                )
                // T is drawn on the right-axis scale with a slightly thinner stroke than E₂.
                if (options.showT && ws.tStyle != null) {
                    val tPath = Path()
                    ws.points.forEachIndexed { i, pt -> val x = xOf(pt.timestamp); val y = yT(pt.t); if (i == 0) tPath.moveTo(x, y) else tPath.lineTo(x, y) }
                    drawPath(tPath, ws.tStyle.color, style = Stroke(width = 2.dp.toPx(), pathEffect = if (ws.tStyle.dashed) PathEffect.dashPathEffect(floatArrayOf(12f, 10f)) else null))
                }
                // Both the global option and the series flag are needed. Extrema were computed
                // only when the series flag was set, so the lists are empty otherwise.
                if (options.showExtrema && ws.showExtrema) {
                    val (e2Ex, tEx) = extremaBySeries[sIdx]
                    e2Ex.forEach { ex -> drawExtremum(xOf(ex.timestamp), yE2(ex.value), ex, ws.e2Style.color) }
                    if (options.showT) {
                        ws.tStyle?.let { tStyle ->
                            (tEx ?: emptyList()).forEach { ex -> drawExtremum(xOf(ex.timestamp), yT(ex.value), ex, tStyle.color) }
                        }
                    }
                }
            }
        }

        // Points de contrôle labo
        if (options.showLabs) {
            // E₂ labs are drawn as circles and T labs as squares, each with its value 10 dp above
            // the mark.
            e2Labs.forEach { lab ->
                if (lab.timestamp in t0..t1) {
                    val x = xOf(lab.timestamp); val y = yE2(lab.value)
                    drawCircle(labDot, radius = 5.dp.toPx(), center = Offset(x, y))
                    drawDotLabel(lab.value, Offset(x, y - 10.dp.toPx()))
                }
            }
            tLabsNg.forEach { lab ->
                if (lab.timestamp in t0..t1) {
                    val x = xOf(lab.timestamp); val y = yT(lab.value)
                    drawRect(labDot, topLeft = Offset(x - 4.dp.toPx(), y - 4.dp.toPx()), size = Size(8.dp.toPx(), 8.dp.toPx()))
                    drawDotLabel(lab.value, Offset(x, y - 10.dp.toPx()))
                }
            }
        }

        // Injections réelles : petits triangles posés sur l'axe
        if (realDoses.isNotEmpty()) {
            // Real doses become 8 dp upward triangles resting on the baseline, in list order,
            // after the labs.
            realDoses.forEach { dose ->
                if (dose.timestamp in t0..t1) {
                    val x = xOf(dose.timestamp)
                    val r = 3.5.dp.toPx()
                    val base = padTop + h
                    val tri = Path().apply {
                        moveTo(x, base - 8.dp.toPx())
                        lineTo(x - r, base)
                        lineTo(x + r, base)
                        close()
                    }
                    drawPath(tri, realDoseMarkerColor)
                }
            }
        }

        // Ligne « maintenant »
        val now = options.nowMs
        // The now line is drawn last, over everything, and only when now falls inside the plotted
        // span.
        if (now in t0..t1) {
            drawLine(nowLineColor, Offset(xOf(now), padTop), Offset(xOf(now), padTop + h), strokeWidth = 1.5.dp.toPx())
        }
    }
}

/**
 * Dessine un triangle directionnel (▲ pic / ▼ creux) + valeur numérique
 * juste à l'extérieur du triangle, dans la couleur de la courbe.
 */
private fun DrawScope.drawExtremum(cx: Float, cy: Float, ex: PharmacokineticEngine.Extremum, color: Color) {
    val s = 5.dp.toPx()
    val triPath = Path()
    val textY: Float
    if (ex.isPeak) {
        // Triangle pointing up, positioned above the curve point
        val triCy = cy - 6.dp.toPx()
        triPath.moveTo(cx, triCy - s)
        triPath.lineTo(cx - s, triCy + s * 0.5f)
        triPath.lineTo(cx + s, triCy + s * 0.5f)
        textY = triCy - s - 3.dp.toPx()
    } else {
        // Triangle pointing down, positioned below the curve point
        val triCy = cy + 6.dp.toPx()
        triPath.moveTo(cx, triCy + s)
        triPath.lineTo(cx - s, triCy - s * 0.5f)
        triPath.lineTo(cx + s, triCy - s * 0.5f)
        // A trough's label baseline sits 11 dp below the tip, because the baseline is the text's
        // bottom and the glyphs need room above it.
        textY = triCy + s + 11.dp.toPx()
    }
    triPath.close()
    drawPath(triPath, color)
    // Numeric value label (bold, in series colour, same size as lab labels)
    val paint = textPaint(color, 9f, Paint.Align.CENTER, bold = true)
    drawContext.canvas.nativeCanvas.drawText(formatValue(ex.value), cx, textY, paint)
}

private fun DrawScope.drawAxisUnit(text: String, x: Float, baseline: Float, align: Paint.Align) {
    // labelPaint is called without a colour here, so unit captions use the fixed grey default
    // rather than the theme colour.
    drawContext.canvas.nativeCanvas.drawText(text, x, baseline, labelPaint(align))
}

private fun DrawScope.drawGrid(color: Color, padLeft: Float, padTop: Float, w: Float, h: Float, rows: Int) {
    // Draws rows+1 lines including the top and bottom edges; with 4 rows they fall at 0, 25, 50,
    // 75 and 100% of h.
    for (i in 0..rows) {
        val y = padTop + i * h / rows
        drawLine(color, Offset(padLeft, y), Offset(padLeft + w, y), strokeWidth = 1f)
    }
}

// Native text paints, shared across draws and keyed by colour, size, alignment, weight and density.
private val textPaintCache = HashMap<String, Paint>()

private fun DrawScope.textPaint(color: Color, textSizeDp: Float, align: Paint.Align, bold: Boolean = false): Paint {
    // The key covers every attribute set below, so Paints with different colours, sizes,
    // alignments, weights or densities are never shared.
    val key = "$color|$textSizeDp|$align|$bold|$density"
    // Each Paint is created on first use of a key and reused from then on; entries are never
    // removed.
    return textPaintCache.getOrPut(key) {
        Paint().apply {
            // Compose colour channels are floats from 0 to 1, scaled and truncated to the 0–255
            // ints of an Android ARGB colour; 0.5 becomes 127.
            this.color = android.graphics.Color.argb(
                (color.alpha * 255f).toInt(), (color.red * 255f).toInt(), (color.green * 255f).toInt(), (color.blue * 255f).toInt()
            )
            // The size is given in dp and converted with the current density, which is why density
            // is part of the key.
            this.textSize = textSizeDp.dp.toPx()
            this.textAlign = align
            this.isAntiAlias = true
            this.isFakeBoldText = bold
        }
    }
}

/**
 * The grey default applies only when no colour is passed.
 */
private fun DrawScope.labelPaint(align: Paint.Align, color: Color = Color(0xFF6B7280)): Paint {
    return textPaint(color, 10f, align, bold = false)
}

private fun DrawScope.drawLeftYLabels(color: Color, max: Double, padL: Float, padT: Float, h: Float) {
    val paint = labelPaint(Paint.Align.RIGHT, color)
    for (i in 0..4) {
        // Values run 0, ¼, ½, ¾ and 1 times max, matching drawGrid's rows; the 4 dp baseline
        // offset roughly centres each number on its line.
        val v = max * i / 4.0
        val y = padT + h * (1f - i / 4f)
        drawContext.canvas.nativeCanvas.drawText(
            formatValue(v), padL - 6.dp.toPx(), y + 4.dp.toPx(), paint
        )
    }
}

private fun DrawScope.drawRightYLabels(color: Color, max: Double, padR: Float, padT: Float, h: Float) {
    val paint = labelPaint(Paint.Align.LEFT, color)
    for (i in 0..4) {
        // This mirrors the left labels, anchored to the right edge of the plot area.
        val v = max * i / 4.0
        val y = padT + h * (1f - i / 4f)
        drawContext.canvas.nativeCanvas.drawText(
            formatValue(v), padR + 6.dp.toPx(), y + 4.dp.toPx(), paint
        )
    }
}

private fun DrawScope.drawXLabels(
    color: Color, t0: Long, t1: Long, padL: Float, y: Float, w: Float,
    zone: TimeZone = TimeZone.getDefault(),
    hourFmt: SimpleDateFormat = SimpleDateFormat("HH'h'", Locale.getDefault()),
    dayFmt: SimpleDateFormat = SimpleDateFormat("dd/MM", Locale.getDefault()),
) {
    val paint = labelPaint(Paint.Align.CENTER, color)
    val spanH = (t1 - t0) / PharmacokineticEngine.HOUR_MS
    // The step grows with the span: for example, 48 h gives daily ticks and 200 h gives ticks
    // every five days.
    val stepHours = when {
        spanH <= 8 -> 1L
        spanH <= 18 -> 3L
        spanH <= 25 -> 6L
        spanH <= 175 -> 24L    // jour entier
        else -> 120L           // tous les 5 jours
    }
    // Spans up to 25 h show hour labels, and longer spans show day/month.
    val fmt = if (spanH <= 25) hourFmt else dayFmt
    for (tick in xLabelTicks(t0, t1, stepHours, zone)) {
        // Uses the same linear mapping as xOf in CurveChart, so ticks line up with the data.
        val x = padL + (tick - t0).toFloat() / (t1 - t0) * w
        drawContext.canvas.nativeCanvas.drawText(fmt.format(Date(tick)), x, y + 16.dp.toPx(), paint)
    }
}

private fun DrawScope.drawDotLabel(v: Double, c: Offset) {
    val paint = textPaint(labDot, 9f, Paint.Align.CENTER, bold = true)
    drawContext.canvas.nativeCanvas.drawText(formatValue(v), c.x, c.y, paint)
}

/**
 * Precision depends on magnitude: 152.4 gives "152", 3.456 gives "3.5", and 0.734 gives "0.73".
 * Locale.US keeps the point as the decimal separator, and negative values fall to two decimals.
 */
private fun formatValue(v: Double): String = when {
    v >= 10 -> String.format(Locale.US, "%.0f", v)
    v >= 1 -> String.format(Locale.US, "%.1f", v)
    else -> String.format(Locale.US, "%.2f", v)
}
