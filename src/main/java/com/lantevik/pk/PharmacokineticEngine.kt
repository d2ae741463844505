/*
 * Turns dose logs into E2 and T curves and fits the model to lab results. Every entry point first
 * builds an E2Context through prepareE2Context: a timestamp-sorted list of estradiol doses with
 * their ester, cutoff and one-compartment rates. e2ByEster walks that list up to the sample time,
 * unitE2 gives each dose's per-milligram concentration, and tLevel turns the per-ester E2 into T.
 * The fitting methods reuse the same path: autoCalibrated solves a scale per ester by least
 * squares and hands k to fitK's grid scan plus golden-section search. The object holds only
 * constants, so every result is computed fresh from the arguments.
 */
package com.lantevik.pk

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * E2 and T levels from the dose logs.
 *
 * E2 (pg/mL) is the sum over every estradiol dose of
 *
 *     amount (mg) · scale · C₁(Δt)
 *
 * where C₁ is the concentration one milligram gives Δt after the dose, and scale is the per-ester
 * scale when one is passed, else the treatment's scaleFactor. Doses of other treatment types
 * (anti-androgens, progestogens) add no E2.
 *
 * C₁ comes from:
 *   - profile-modelled injections ([Treatment.usesProfileModel]): the analytical model named by
 *     the caller, else by the treatment ([EstrannaiseModels], [TransfemScienceModels],
 *     [WhsahModels]); when that model lacks the ester, the treatment's own model, then the
 *     one-compartment curve below;
 *   - every other route: a one-compartment curve with first-order absorption (Bateman) built from
 *     the treatment's own absorptionHours (time to peak), eliminationHalfLifeHours and
 *     bioavailabilityFraction:
 *
 *         C₁(t) = F · 10⁹ / V · ka / (ka − ke) · (e^{−ke·t} − e^{−ka·t}),   V = CL / ke
 *
 *     with CL = [E2_APPARENT_CLEARANCE_L_PER_DAY] and ka solved from the time to peak.
 *
 * T (ng/mL) follows E2 through [TConfig]: suppression is exponential in E2,
 *
 *     T = floor + (base − floor) · e^{−Σ k_ester · E2_ester / 10}
 *
 * so k is the suppression per 10 pg/mL of E2, per ester when a map of k is passed (an ester
 * without an entry uses [TConfig.k]). With the defaults (6.0, 0.2, 0.19) T falls to about 1 ng/mL
 * at 100 pg/mL of E2 and under 0.5 ng/mL from about 160 pg/mL.
 */
object PharmacokineticEngine {

    /**
     * Apparent E2 clearance of the one-compartment curve (L/day). With it the gel and oral presets
     * (2 mg a day, F = 0.8 and 0.4) settle near 100 and 50 pg/mL on average; a treatment's
     * scaleFactor or the auto-calibration corrects it to the labs.
     */
    private const val E2_APPARENT_CLEARANCE_L_PER_DAY = 16_000.0

    /** The same clearance in mL per hour. */
    private const val CLEARANCE_ML_PER_H = E2_APPARENT_CLEARANCE_L_PER_DAY * 1000.0 / 24.0

    /** Picograms per milligram. */
    private const val PG_PER_MG = 1e9

    /** E2 unit of the T exponent: k is the suppression per 10 pg/mL. */
    private const val T_E2_UNIT = 10.0

    /** A dose counts for this many terminal half-lives (2⁻¹⁰ ≈ 0.1 % of its tail is left). */
    private const val CUTOFF_HALF_LIVES = 10.0

    /** A lab anchors only if its prediction is at least this fraction of the highest one so far. */
    private const val SIGNIFICANT_FRACTION = 0.1

    /** ...and at least this many pg/mL: below it the lab/model ratio is noise. */
    private const val MIN_SIGNIFICANT_PG_ML = 1.0

    /** Search range of k (per 10 pg/mL) for the T fits. */
    private const val K_MAX = 5.0

    /** Testosterone molar mass (g/mol): 1 nmol/L = 288.42 ng/L = 0.28842 ng/mL. */
    private const val T_MOLAR_MASS = 288.42

    /**
     * Kept as a Double so millisecond differences divide into fractional hours.
     */
    internal const val HOUR_MS = 3_600_000.0
    /**
     * One day in ms, for intervals given in fractional days.
     */
    private const val DAY_MS = 86_400_000.0

    /**
     * Result of the auto-calibration: [treatments] with the fitted scale of their ester as
     * scaleFactor, [tConfig] with k fitted to the T labs, [esterScales] the fitted E2 scale per
     * ester and [tKPerEster] the fitted k per ester. Maps are empty when nothing could be fitted.
     */
    data class AutoCalibrated(
        val treatments: List<Treatment>,
        val tConfig: TConfig,
        val esterScales: Map<String, Double>,
        val tKPerEster: Map<String, Double>,
    )

    /** A peak ([isPeak]) or trough of a curve at [timestamp] (ms), with its [value]. */
    data class Extremum(val timestamp: Long, val value: Double, val isPeak: Boolean)

    /**
     * The estradiol doses of a set of treatments, prepared once (sorted, each with its ester,
     * cutoff and one-compartment rates) for [e2At] and the curve to sample many times.
     */
    class E2Context internal constructor(internal val doses: List<PreparedDose>)

    /** One estradiol dose with what sampling it needs. */
    internal class PreparedDose(
        val timestamp: Long,
        val amount: Double,
        val treatment: Treatment,
        val ester: String,
        val cutoffMs: Long,
        val oneCompartment: OneCompartment?,
    )

    /** Rates (per hour) and height (pg/mL per mg) of a one-compartment curve. */
    internal class OneCompartment(val ka: Double?, val ke: Double, val amplitude: Double)

    /** The ester a dose was given as: the log's own when it has one, else the treatment's. */
    fun doseEster(treatment: Treatment, log: DoseLog): String = log.esterType ?: treatment.esterType

    /**
     * Future doses of an active [treatment] with a forecast interval, on its schedule after its
     * last logged dose: last + n·interval for every n that falls after [nowTimestamp] and at or
     * before [endTimestamp], oldest first. Each repeats the last dose's amount and ester. Empty
     * without an interval, when the treatment is inactive or has no logged dose.
     */
    fun generateForecastDoses(
        treatment: Treatment,
        existingDoses: List<DoseLog>,
        endTimestamp: Long,
        nowTimestamp: Long,
    ): List<DoseLog> {
        // No forecast interval means there is no schedule to project.
        val intervalDays = treatment.forecastIntervalDays ?: return emptyList()
        if (intervalDays <= 0.0 || !treatment.isActive) return emptyList()
        // Only this treatment's logs count. The latest by timestamp sets the phase, amount and
        // ester, whatever order the list is in.
        val last = existingDoses.filter { it.treatmentId == treatment.id }.maxByOrNull { it.timestamp }
            ?: return emptyList()
        // Rounded to whole ms: 3.5 days gives 302,400,000 ms.
        val intervalMs = (intervalDays * DAY_MS).roundToLong()
        // Also stops a tiny interval that rounds to 0 from dividing by zero below or never
        // advancing the loop.
        if (intervalMs <= 0L) return emptyList()
        // First scheduled slot after now. A dose that was due before now and not logged is
        // skipped, so the schedule keeps its rhythm.
        var n = if (nowTimestamp < last.timestamp) 1L else (nowTimestamp - last.timestamp) / intervalMs + 1
        val out = ArrayList<DoseLog>()
        while (true) {
            // Example: last dose at day 0, interval 7 days, now at day 10 gives n = 10/7 + 1 = 2.
            // The first forecast is day 14, and the missed day-7 slot is skipped. If now fell
            // exactly on day 7, n would also be 2, since slots must lie after now.
            val ts = last.timestamp + n * intervalMs
            // endTimestamp is inclusive: a slot exactly on it is kept.
            if (ts > endTimestamp) break
            out += DoseLog(
                treatmentId = treatment.id,
                timestamp = ts,
                doseAmount = last.doseAmount,
                esterType = last.esterType,
            )
            n++
        }
        return out
    }

    /**
     * E2 (pg/mL) and T (ng/mL) from [startMs] to [endMs] (inclusive) every [stepMs], summed over
     * the doses of [treatments]. [model] overrides the treatments' own pkModel for the
     * profile-modelled doses, [esterScales] replaces the treatments' scaleFactor per ester, and
     * [tKPerEster] gives the T suppression k per ester. Empty when the range is reversed, the
     * step is not positive, or no estradiol dose lies at or before [endMs].
     */
    fun computeCurve(
        treatments: List<Treatment>,
        doseLogs: List<DoseLog>,
        startMs: Long,
        endMs: Long,
        stepMs: Long = 3_600_000L,
        tConfig: TConfig,
        model: String? = null,
        esterScales: Map<String, Double>? = null,
        tKPerEster: Map<String, Double>? = null,
    ): List<LevelPoint> {
        // Also guards the sampling loop, which would never end with a non-positive step.
        if (startMs > endMs || stepMs <= 0L) return emptyList()
        val ctx = prepareE2Context(treatments, doseLogs)
        // A window before the first dose gives an empty list rather than a flat zero curve.
        if (ctx.doses.none { it.timestamp <= endMs }) return emptyList()
        val out = ArrayList<LevelPoint>()
        var t = startMs
        // Samples startMs, startMs + step and so on while at or before endMs. 0 to 24 h hourly
        // gives 25 points, and 0 to 10 h every 3 h gives 0, 3, 6, 9, so endMs itself is sampled
        // only when the range is a multiple of the step.
        while (t <= endMs) {
            // The context is prepared once above and shared by every sample.
            out += level(ctx, t, model, tConfig, tKPerEster, esterScales)
            t += stepMs
        }
        return out
    }

    /** E2 and T at one instant [now], by the same model as [computeCurve]. */
    fun levelAt(
        treatments: List<Treatment>,
        doseLogs: List<DoseLog>,
        now: Long,
        config: TConfig,
        kPerEster: Map<String, Double>?,
        esterScales: Map<String, Double>?,
    ): LevelPoint = level(prepareE2Context(treatments, doseLogs), now, null, config, kPerEster, esterScales)

    /**
     * Fits the model to the labs ("E2" and "T" markers, any case).
     *
     * E2: each E2 lab is credited to the ester that gives most of the unscaled model at its time.
     * An ester's scale s is the least-squares factor over its labs,
     *
     *     s = Σ (lab − others) · U / Σ U²
     *
     * where U is that ester's unscaled E2 and others the rest of the model at the treatments'
     * scaleFactor. Only positive, finite scales are kept.
     *
     * T: the T labs (converted to ng/mL) fit [TConfig.k] over all labs (see
     * [computeTConfigCalibration]), then each ester's k over the T labs credited to it, with the
     * E2 already scaled.
     *
     * [model] names the E2 model for the profile-modelled doses (null: each treatment's own).
     * Without labs to fit, the treatments and [tConfig] come back unchanged with empty maps.
     */
    fun autoCalibrated(
        treatments: List<Treatment>,
        doses: List<DoseLog>,
        labs: List<LabResult>,
        tConfig: TConfig,
        model: String? = null,
    ): AutoCalibrated {
        // Unfitted context: the doses carry the treatments' current scaleFactor.
        val ctx = prepareE2Context(treatments, doses)

        // ── E2 scale per ester ──
        val num = HashMap<String, Double>()
        val den = HashMap<String, Double>()
        // Markers match ignoring case, so e2 counts too.
        for (lab in labs.filter { it.marker.equals("E2", true) }) {
            // Per lab: the unscaled E2 per ester, the scaled E2 per ester, and the scaled total
            // over all esters.
            val unscaled = HashMap<String, Double>()
            var scaledTotal = 0.0
            val scaledOwn = HashMap<String, Double>()
            for (d in ctx.doses) {
                // Doses are sorted, so the first one at or after the lab ends the loop; a dose at
                // the lab's own instant adds nothing.
                if (d.timestamp >= lab.timestamp) break
                // The per-milligram curve times the amount, without any scale; doses past their
                // cutoff give 0 and are skipped.
                val c = d.amount * unitE2(d, lab.timestamp, model)
                if (c == 0.0) continue
                unscaled[d.ester] = (unscaled[d.ester] ?: 0.0) + c
                scaledOwn[d.ester] = (scaledOwn[d.ester] ?: 0.0) + c * d.treatment.scaleFactor
                scaledTotal += c * d.treatment.scaleFactor
            }
            // The lab is credited to the ester with the largest unscaled E2; a lab with no active
            // dose is skipped.
            val (ester, u) = unscaled.maxByOrNull { it.value } ?: continue
            if (u <= 0.0) continue
            // The other esters' share, at their scaleFactor, is taken off the lab, so only the
            // credited ester's scale is fitted. Example: a lab of 120 pg/mL with others 20 and U
            // 80 adds 100 · 80 = 8000 to num and 6400 to den; alone that gives s = 1.25.
            val others = scaledTotal - (scaledOwn[ester] ?: 0.0)
            num[ester] = (num[ester] ?: 0.0) + (lab.value - others) * u
            den[ester] = (den[ester] ?: 0.0) + u * u
        }
        // Every key in num also has a positive den, since each lab adds u² with u > 0.
        val esterScales = num.keys
            .mapNotNull { e ->
                val s = num.getValue(e) / den.getValue(e)
                // A lab lower than the other esters' share can drive s to zero or below; such
                // esters get no scale.
                if (s.isFinite() && s > 0.0) e to s else null
            }
            .toMap()
        // A treatment takes the scale of its own esterType. Doses logged under another ester are
        // scaled through esterScales during sampling instead.
        val fittedTreatments = treatments.map { t ->
            esterScales[t.esterType]?.let { t.copy(scaleFactor = it) } ?: t
        }

        // ── T: global k, then k per ester ──
        val tLabs = labs.filter { it.marker.equals("T", true) }
            .map { it.timestamp to convertTToNgMl(it.value, it.unit) }
        // Rebuilt so each prepared dose refers to the fitted Treatment copy and its new
        // scaleFactor.
        val fittedCtx = prepareE2Context(fittedTreatments, doses)
        // An empty map becomes null, so sampling falls back to each treatment's scaleFactor.
        val scales = esterScales.ifEmpty { null }
        // The global k is fitted first, with no per-ester k. When no T lab has E2 under it,
        // tConfig stays as passed.
        val fittedT = fitK(fittedCtx, tLabs, tConfig, model, scales, null)
            ?.let { tConfig.copy(k = it) } ?: tConfig
        val tKPerEster = HashMap<String, Double>()
        // Each T lab goes to the ester with the largest scaled E2 at its time; labs with no E2
        // land under a null key.
        val byEster = tLabs.groupBy { (ts, _) ->
            e2ByEster(fittedCtx, ts, model, scales).maxByOrNull { it.value }?.key
        }
        for ((ester, ownLabs) in byEster) {
            if (ester == null) continue
            // Only this ester's k varies, and the other esters keep the fitted global k, so
            // per-ester values are refinements on top of it.
            fitK(fittedCtx, ownLabs, fittedT, model, scales, ester)?.let { tKPerEster[ester] = it }
        }

        return AutoCalibrated(fittedTreatments, fittedT, esterScales, tKPerEster)
    }

    /**
     * The factor that best fits [treatment]'s own modelled E2 (its doses only, at its scaleFactor)
     * to [e2Labs], by least squares through the origin: Σ lab · M / Σ M². Null when the model is
     * zero at every lab or the factor is not positive.
     */
    fun computeScaleFactor(treatment: Treatment, doses: List<DoseLog>, e2Labs: List<LabResult>): Double? {
        // A context of this treatment alone, so other treatments' doses never enter M.
        val ctx = prepareE2Context(listOf(treatment), doses)
        var num = 0.0
        var den = 0.0
        for (lab in e2Labs) {
            // M is the model at the treatment's current scaleFactor, so the result multiplies that
            // factor. Labs of 100 and 150 against M of 50 and 100 give 20000 / 12500 = 1.6.
            val m = e2At(ctx, lab.timestamp, null)
            num += lab.value * m
            den += m * m
        }
        // den is zero when there are no labs or the model is 0 at every one of them.
        if (den <= 0.0) return null
        val s = num / den
        return if (s.isFinite() && s > 0.0) s else null
    }

    /**
     * [tConfig] with k fitted to [tLabs] (converted to ng/mL): the k in [0, 5] that minimises the
     * squared error between the labs and the T model, base and floor kept. E2 comes from the
     * treatments at their scaleFactor. Null when no T lab falls where the model has E2.
     */
    fun computeTConfigCalibration(
        tLabs: List<LabResult>,
        treatments: List<Treatment>,
        doses: List<DoseLog>,
        tConfig: TConfig,
    ): TConfig? {
        val ctx = prepareE2Context(treatments, doses)
        // Pairs of time and ng/mL, the form fitK takes.
        val labs = tLabs.map { it.timestamp to convertTToNgMl(it.value, it.unit) }
        // No model override and no per-ester scale or k: the plain treatments and one global k.
        return fitK(ctx, labs, tConfig, null, null, null)?.let { tConfig.copy(k = it) }
    }

    /** Prepares the estradiol doses of [treatments] found in [doseLogs] (see [E2Context]). */
    fun prepareE2Context(treatments: List<Treatment>, doseLogs: List<DoseLog>): E2Context {
        // Only estradiol treatments are kept; when two share an id, the later one in the list
        // wins.
        val byId = treatments.filter { it.type == TreatmentType.ESTRADIOL }.associateBy { it.id }
        // One-compartment rates depend only on the treatment, so this map keyed by treatment id
        // shares them among its doses.
        val oneCompartment = HashMap<Long, OneCompartment?>()
        // Logs whose treatment is not an estradiol treatment in the list are dropped. The result
        // is sorted by timestamp, and every sampler relies on that to stop at the first dose not
        // before its time.
        val doses = doseLogs.mapNotNull { log ->
            val t = byId[log.treatmentId] ?: return@mapNotNull null
            val ester = doseEster(t, log)
            // Cutoff example: a 24 h terminal half-life gives 10 · 24 h = 240 h = 864,000,000 ms.
            PreparedDose(
                timestamp = log.timestamp,
                amount = log.doseAmount,
                treatment = t,
                ester = ester,
                cutoffMs = (CUTOFF_HALF_LIVES * terminalHalfLifeHours(t, ester) * HOUR_MS).toLong(),
                oneCompartment = oneCompartment.getOrPut(t.id) { oneCompartmentOf(t) },
            )
        }.sortedBy { it.timestamp }
        return E2Context(doses)
    }

    /**
     * E2 (pg/mL) at [tMs]: every prepared dose at its amount and its treatment's scaleFactor (no
     * per-ester scale), through [modelOverride] when given.
     */
    fun e2At(context: E2Context, tMs: Long, modelOverride: String?): Double =
        e2ByEster(context, tMs, modelOverride, null).values.sum()

    /**
     * Whether a lab whose unscaled model prediction is [predicted] may anchor the model: at least
     * 1 pg/mL and at least 10 % of the highest prediction accepted so far. Near-zero predictions
     * (before the first dose, in a washout) would give a lab/model ratio of noise.
     */
    fun labIsSignificant(predicted: Double, maxPredictionSoFar: Double): Boolean =
        predicted.isFinite() &&
            predicted >= MIN_SIGNIFICANT_PG_ML &&
            predicted >= SIGNIFICANT_FRACTION * maxPredictionSoFar

    /**
     * Hours after a dose of [treatment] during which it still counts: ten terminal half-lives.
     * For a profile-modelled treatment the terminal half-life is the longest among the models
     * that have its ester, otherwise (or if none has it) its eliminationHalfLifeHours.
     */
    fun cutoffHours(treatment: Treatment): Double =
        CUTOFF_HALF_LIVES * terminalHalfLifeHours(treatment, treatment.esterType)

    /**
     * Next reminder time (epoch ms, system time zone) of [treatment] after [nowMs]: the day its
     * forecast interval lands on after its last logged dose, at reminderHour:reminderMinute; when
     * that time has passed, or without an interval or a logged dose, the next such hour and minute
     * after [nowMs]. Null when the reminder is off or has no hour.
     */
    fun nextReminderFireFor(treatment: Treatment, doseLogs: List<DoseLog>, nowMs: Long): Long? {
        // With the reminder off, or no hour or minute set, there is no fire time.
        if (!treatment.reminderEnabled) return null
        val hour = treatment.reminderHour ?: return null
        val minute = treatment.reminderMinute ?: return null
        // Hour and minute are read in the device's current time zone.
        val zone = ZoneId.systemDefault()
        // Keeps the calendar date of ms in that zone and sets the reminder's hour and minute, so
        // the result can be earlier than ms on the same day.
        fun atReminderTime(ms: Long): ZonedDateTime =
            Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().atTime(hour, minute).atZone(zone)

        val intervalDays = treatment.forecastIntervalDays
        val last = doseLogs.filter { it.treatmentId == treatment.id }.maxByOrNull { it.timestamp }
        if (intervalDays != null && intervalDays > 0.0 && last != null) {
            // Example: last dose at 08:00, interval 7 days and reminder 20:30 plan 20:30 on the
            // date seven days later. A 3.5-day interval from 22:00 lands at 10:00 on the fourth
            // day, and that day's 20:30 is used.
            val planned = atReminderTime(last.timestamp + (intervalDays * DAY_MS).roundToLong())
                .toInstant().toEpochMilli()
            // A planned time already past, such as after a missed dose, falls back to the daily
            // reminder.
            if (planned > nowMs) return planned
        }
        // Today's reminder time if it is still ahead. With now at 21:00 and a reminder at 20:30,
        // it moves to tomorrow at 20:30; a time equal to now counts as passed.
        var next = atReminderTime(nowMs)
        if (next.toInstant().toEpochMilli() <= nowMs) next = next.plusDays(1)
        return next.toInstant().toEpochMilli()
    }

    /**
     * Peaks and troughs of [points] by [selector] that stand out by at least [minProminence]:
     * a peak is kept once the curve has fallen [minProminence] below it, a trough once it has
     * risen [minProminence] above it, so extrema alternate. The first and last points are never
     * extrema (the curve goes on outside the window).
     */
    fun detectExtrema(
        points: List<LevelPoint>,
        selector: (LevelPoint) -> Double,
        minProminence: Double,
    ): List<Extremum> {
        val out = ArrayList<Extremum>()
        // With fewer than three points there is no interior point to report.
        if (points.size < 3) return out
        val v = points.map(selector)
        // Drops candidates at either end, since the curve may keep rising or falling outside the
        // window.
        fun add(i: Int, isPeak: Boolean) {
            if (i > 0 && i < points.size - 1) out += Extremum(points[i].timestamp, v[i], isPeak)
        }
        // Indexes of the running maximum and minimum since the last reported extremum.
        var hi = 0
        var lo = 0
        // 0: direction not known yet, 1: rising (looking for a peak), −1: falling (for a trough).
        var mode = 0
        for (i in 1 until v.size) {
            when (mode) {
                // Until the spread reaches minProminence the direction is unknown; whichever of hi
                // and lo came later shows the current direction.
                0 -> {
                    if (v[i] > v[hi]) hi = i
                    if (v[i] < v[lo]) lo = i
                    if (v[hi] - v[lo] >= minProminence) {
                        // Example with minProminence 3 over 0, 5, 2, 6, 1. At 5 the spread is 5
                        // and hi > lo, so mode becomes 1; the trough at index 0 is an endpoint and
                        // dropped. At 2 the fall of 3 adds the peak 5, at 6 the rise of 4 adds the
                        // trough 2, and at 1 the fall of 5 adds the peak 6.
                        if (hi > lo) { add(lo, false); mode = 1 } else { add(hi, true); mode = -1 }
                    }
                }
                // Rising: a new high moves the candidate peak. A fall of minProminence confirms
                // it, and the current point seeds the trough search.
                1 -> if (v[i] > v[hi]) hi = i else if (v[hi] - v[i] >= minProminence) {
                    add(hi, true); lo = i; mode = -1
                }
                else -> if (v[i] < v[lo]) lo = i else if (v[i] - v[lo] >= minProminence) {
                    // Falling, mirrored: a rise of minProminence confirms the trough and starts
                    // the next peak search from here.
                    add(lo, false); hi = i; mode = 1
                }
            }
        }
        return out
    }

    /**
     * A T lab value in ng/mL from the units LabDialog offers: ng/mL, ng/dL, ng/L, pg/mL, nmol/L.
     * Any other unit (mIU/L has no meaning for T) leaves the value as it is.
     */
    fun convertTToNgMl(value: Double, unit: String): Double =
        when (unit.trim().replace(" ", "").lowercase()) {
            "ng/ml" -> value
            "ng/dl" -> value / 100.0
            "ng/l", "pg/ml" -> value / 1000.0
            "nmol/l" -> value * T_MOLAR_MASS / 1000.0
            else -> value
        }

    // ─── Internals ────────────────────────────────────────────────────────────

    /** E2 and T at [tMs]. */
    private fun level(
        ctx: E2Context,
        tMs: Long,
        model: String?,
        config: TConfig,
        kPerEster: Map<String, Double>?,
        esterScales: Map<String, Double>?,
    ): LevelPoint {
        // Per-ester E2 feeds both the sum and the T exponent, so esters with their own k are
        // weighted separately.
        val byEster = e2ByEster(ctx, tMs, model, esterScales)
        // No trial k here: T uses kPerEster, with config.k as the fallback.
        return LevelPoint(tMs, byEster.values.sum(), tLevel(byEster, config, kPerEster, null, null))
    }

    /** Scaled E2 (pg/mL) at [tMs] per dose ester. */
    private fun e2ByEster(
        ctx: E2Context,
        tMs: Long,
        model: String?,
        esterScales: Map<String, Double>?,
    ): Map<String, Double> {
        val out = HashMap<String, Double>()
        for (d in ctx.doses) {
            // Doses are sorted, so the first one at or after tMs ends the walk.
            if (d.timestamp >= tMs) break
            // A per-ester scale, when one is given for this ester, replaces the treatment's
            // scaleFactor.
            val scale = esterScales?.get(d.ester) ?: d.treatment.scaleFactor
            val c = d.amount * scale * unitE2(d, tMs, model)
            // Zero contributions are not stored, so an ester appears only while one of its doses
            // is active. Callers that pick the largest entry or look up an ester depend on that.
            if (c != 0.0) out[d.ester] = (out[d.ester] ?: 0.0) + c
        }
        return out
    }

    /**
     * T (ng/mL) for the E2 per ester [e2ByEster]. [kTrial] replaces the k of [kTrialEster] (or
     * of every ester when [kTrialEster] is null) while a fit tries it.
     */
    private fun tLevel(
        e2ByEster: Map<String, Double>,
        config: TConfig,
        kPerEster: Map<String, Double>?,
        kTrial: Double?,
        kTrialEster: String?,
    ): Double {
        var exponent = 0.0
        for ((ester, e2) in e2ByEster) {
            // The trial k wins for the ester under fit, or for all esters when none is named;
            // otherwise the per-ester k, then config.k.
            val k = when {
                kTrial != null && (kTrialEster == null || kTrialEster == ester) -> kTrial
                else -> kPerEster?.get(ester) ?: config.k
            }
            // Exponents add across esters, so their suppressions multiply. E2 of 50 pg/mL with k
            // 0.19 gives an exponent of 0.95.
            exponent += k * e2 / T_E2_UNIT
        }
        // With base 6, floor 0.2 and exponent 0.95: 0.2 + 5.8 · e^−0.95 ≈ 2.44 ng/mL. An empty map
        // gives exponent 0 and T at base.
        return config.floor + (config.base - config.floor) * exp(-exponent)
    }

    /**
     * The k in [0, [K_MAX]] that minimises Σ (lab − T)² over [labs] (time, ng/mL), for every
     * ester or for [onlyEster]. Labs where the model has no E2 say nothing about k and are left
     * out; null when none is left. A coarse scan finds the best cell, a golden-section search
     * refines it.
     */
    private fun fitK(
        ctx: E2Context,
        labs: List<Pair<Long, Double>>,
        config: TConfig,
        model: String?,
        esterScales: Map<String, Double>?,
        onlyEster: String?,
    ): Double? {
        val points = labs.mapNotNull { (ts, value) ->
            val e2 = e2ByEster(ctx, ts, model, esterScales)
            // A per-ester fit only uses labs where that ester has E2; other esters still enter the
            // T model at their own k.
            val relevant = if (onlyEster == null) e2.values.sum() else (e2[onlyEster] ?: 0.0)
            if (relevant > 0.0) e2 to value else null
        }
        // With no usable lab the result is null, so callers keep their current k.
        if (points.isEmpty()) return null
        fun sse(k: Double): Double = points.sumOf { (e2, value) ->
            val d = value - tLevel(e2, config, null, k, onlyEster)
            d * d
        }
        // 100 cells over [0, 5] give steps of 0.05.
        val cells = 100
        val width = K_MAX / cells
        var best = 0
        // Starts at k = 0; the strict comparison keeps the smallest k on ties.
        var bestErr = sse(0.0)
        for (i in 1..cells) {
            val err = sse(i * width)
            if (err < bestErr) { best = i; bestErr = err }
        }
        // Brackets the best grid point by one cell on each side, clamped to [0, 5]; best 0 gives
        // [0, 0.05].
        var a = maxOf(0.0, (best - 1) * width)
        var b = minOf(K_MAX, (best + 1) * width)
        // g ≈ 0.618: each step keeps the part of the bracket on the side of the smaller error.
        val g = (sqrt(5.0) - 1.0) / 2.0
        // 60 steps shrink the 0.1-wide bracket by 0.618⁶⁰ ≈ 3e-13, to about 3e-14.
        repeat(60) {
            val c = b - g * (b - a)
            val d = a + g * (b - a)
            if (sse(c) < sse(d)) b = d else a = c
        }
        // The midpoint of the final bracket.
        return (a + b) / 2.0
    }

    /** E2 (pg/mL) one milligram of [d] gives at [tMs], unscaled; 0 outside its window. */
    private fun unitE2(d: PreparedDose, tMs: Long, modelOverride: String?): Double {
        val dtMs = tMs - d.timestamp
        // A dose counts only strictly after its timestamp and up to its cutoff; outside that
        // window the curve is 0.
        if (dtMs <= 0L || dtMs > d.cutoffMs) return 0.0
        val dtHours = dtMs / HOUR_MS
        val t = d.treatment
        // Profile model: the caller's override first, then the treatment's own pkModel. If neither
        // has the ester, the one-compartment curve below is used.
        if (t.usesProfileModel) {
            modelOverride?.let { m -> profileSample(m, d.ester, dtHours)?.let { return it } }
            profileSample(t.pkModel, d.ester, dtHours)?.let { return it }
        }
        // No positive half-life means no one-compartment curve, and so no E2.
        val oc = d.oneCompartment ?: return 0.0
        val ke = oc.ke
        val ka = oc.ka
        // Bateman example with ka = 2·ke: ka/(ka − ke) = 2, so the curve is 2 · amplitude ·
        // (e^−ke·t − e^−2ke·t).
        return when {
            // No absorption phase: the dose is in the blood at once.
            ka == null && t.absorptionHours <= 0f -> oc.amplitude * exp(-ke * dtHours)
            // Time to peak too long for ka > ke: the equal-rates limit, peaking at 1/ke.
            ka == null -> oc.amplitude * ke * dtHours * exp(-ke * dtHours)
            else -> oc.amplitude * ka / (ka - ke) * (exp(-ke * dtHours) - exp(-ka * dtHours))
        }
    }

    /** One milligram through analytical [model] for [ester]; null when the model lacks it. */
    private fun profileSample(model: String, ester: String, dtHours: Double): Double? = when (model) {
        "ESE" -> if (EstrannaiseModels.hasModel(ester)) EstrannaiseModels.sample(ester, dtHours) else null
        "TFS" -> if (TransfemScienceModels.hasModel(ester)) TransfemScienceModels.sample(ester, dtHours) else null
        "WHS" -> if (WhsahModels.hasModel(ester)) WhsahModels.sample(ester, dtHours) else null
        else -> null
    }

    /**
     * One-compartment rates of [t]: ke = ln2 / half-life, V = CL / ke, height F · 10⁹ / V per mg,
     * and ka > ke such that the peak falls at absorptionHours:
     *
     *     t_max = ln(ka / ke) / (ka − ke)
     *
     * which falls from 1/ke towards 0 as ka grows, so it is solved by bisection. ka is null when
     * there is no absorption time or it is at least 1/ke. Null without a positive half-life.
     */
    private fun oneCompartmentOf(t: Treatment): OneCompartment? {
        val halfLife = t.eliminationHalfLifeHours.toDouble()
        // Without a positive half-life ke is undefined, so the dose adds no E2 through this curve.
        if (halfLife <= 0.0) return null
        val ke = ln(2.0) / halfLife
        // Height per mg: a 24 h half-life gives ke ≈ 0.0289 /h, and with F 0.8 that is 0.8 · 10⁹ ·
        // 0.0289 / 666,667 mL/h ≈ 34.7 pg/mL.
        val amplitude = t.bioavailabilityFraction * PG_PER_MG * ke / CLEARANCE_ML_PER_H
        val tmax = t.absorptionHours.toDouble()
        // A t_max at or beyond 1/ke can't be reached with ka > ke; with a 24 h half-life, 1/ke ≈
        // 34.6 h.
        if (tmax <= 0.0 || tmax >= 1.0 / ke) return OneCompartment(null, ke, amplitude)
        fun peakTime(ka: Double) = ln(ka / ke) / (ka - ke)
        // peakTime falls as ka grows, so hi doubles until its peak is no later than tmax, giving a
        // bracket [lo, hi] around the root.
        var lo = ke
        var hi = 2.0 * ke
        while (peakTime(hi) > tmax) { lo = hi; hi *= 2.0 }
        // 100 halvings narrow the bracket past Double precision; lo always keeps a peak later than
        // tmax.
        repeat(100) {
            val mid = (lo + hi) / 2.0
            if (peakTime(mid) > tmax) lo = mid else hi = mid
        }
        // ka is the midpoint of the final bracket.
        return OneCompartment((lo + hi) / 2.0, ke, amplitude)
    }

    /**
     * Terminal half-life (hours) of a dose of [ester] under [t]: for a profile-modelled treatment
     * the longest among the analytical models that have the ester, else (or when none has it) the
     * treatment's eliminationHalfLifeHours.
     */
    private fun terminalHalfLifeHours(t: Treatment, ester: String): Double {
        if (t.usesProfileModel) {
            // The longest terminal half-life of any model that has the ester, so the cutoff covers
            // whichever model a caller overrides with.
            val days = listOfNotNull(
                EstrannaiseModels.model(ester)?.terminalHalfLifeDays,
                TransfemScienceModels.model(ester)?.terminalHalfLifeDays,
                WhsahModels.model(ester)?.terminalHalfLifeDays,
            ).maxOrNull()
            // Days to hours: 5 days give 120 h and a 1,200 h cutoff.
            if (days != null) return days * 24.0
        }
        // Also used when no model has the ester.
        return t.eliminationHalfLifeHours.toDouble()
    }
}
