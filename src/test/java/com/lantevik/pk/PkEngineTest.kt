/*
 * Unit tests of the pharmacokinetic engine and its callers on plain JVM data. They cover E2 and T
 * curves for each model and route, forecast doses, calibration, reminder times, extrema, T units,
 * the JSON profile store, blood-draw timing and the lab-anchored curve. Small builders make an EV
 * injection, a dose log, a lab result, and the E2 level at one instant under the default TConfig.
 * All times sit around an hour-aligned t0, with h an hour and d a day in milliseconds. Many checks
 * build labs from the engine's own output at a known scale and then assert that a fit recovers
 * that scale.
 */
package com.lantevik.pk

import androidx.compose.runtime.mutableStateOf
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import com.lantevik.pk.PharmacokineticEngine as PK
import com.lantevik.ui.screens.autoByModel
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 7: the PK engine through its callers (LabTiming, LabTrajectoryModel, the chart's calibration), and PKProfileStore. */
class PkEngineTest {
    private val h = 3_600_000L
    private val d = 24 * h
    private val t0 = 1_700_000_000_000L / h * h

    private fun inj(ester: String = "EV", model: String = "ESE", id: Long = 1, interval: Double? = null, scale: Double = 1.0) =
        Treatment(id = id, name = "inj", type = TreatmentType.ESTRADIOL, route = AdministrationRoute.INJECTION_IM,
            doseAmount = 5.0, doseUnit = "mg", esterType = ester, pkModel = model, forecastIntervalDays = interval, scaleFactor = scale)
    private fun dose(ts: Long, mg: Double = 5.0, id: Long = 1, ester: String? = null) =
        DoseLog(treatmentId = id, timestamp = ts, doseAmount = mg, esterType = ester)
    private fun lab(marker: String, value: Double, ts: Long, unit: String = "pg/mL") =
        LabResult(marker = marker, value = value, unit = unit, timestamp = ts)
    /**
     * Calls levelAt with the default TConfig and both override maps null, and keeps only E2.
     */
    private fun e2(ts: List<Treatment>, logs: List<DoseLog>, at: Long) = PK.levelAt(ts, logs, at, TConfig(), null, null).e2

    @Test
    fun curvesOfEachModelAndRoutePeakAfterTheDoseThenDecayAndScale() {
        val one = listOf(dose(t0))
        // Curves run from a day before the dose to twenty days after in hourly steps, so index 24
        // is t0 and index 48 is t0 + d.
        fun curve(t: Treatment, logs: List<DoseLog> = one, model: String? = null, cfg: TConfig = TConfig(),
                  scales: Map<String, Double>? = null, k: Map<String, Double>? = null) =
            PK.computeCurve(listOf(t), logs, t0 - d, t0 + 20 * d, h, cfg, model, scales, k)
        val peaks = listOf("ESE", "TFS", "WHS").map { m ->
            val c = curve(inj(), model = m)
            val peak = c.maxBy { it.e2 }
            // E2 is zero before the dose, hence 0 at the first point.
            assertEquals(0.0, c.first().e2, 0.0)
            assertEquals(6.0, c.first().t, 1e-9) // no E2: T at its base
            // Each model must peak between one hour and four days after the dose at an E2 of 150
            // to 600, with T pushed under 1 at that peak.
            assertTrue(m, peak.timestamp in t0 + h..t0 + 4 * d && peak.e2 in 150.0..600.0 && peak.t < 1.0)
            // Twenty days on, E2 has fallen below a twentieth of the peak, and T has risen back
            // above its value at the peak.
            assertTrue(m, c.last().e2 < peak.e2 / 20 && c.last().t > peak.t)
            assertEquals(c, curve(inj(model = m))) // the treatment's own model when none is named
            peak.e2
        }
        // The three peaks must all differ, which shows that the model argument changes the curve.
        assertEquals(3, peaks.toSet().size)
        // A model lacking the ester (PEP is TFS only) falls back to the treatment's own.
        assertEquals(curve(inj("PEP", "TFS"), model = "TFS"), curve(inj("PEP", "TFS"), model = "WHS"))
        // Amount × scaleFactor, or the per-ester scale in its place; T per ester k and TConfig.
        val base = curve(inj())
        val at = 48
        // A 10 mg dose at scaleFactor 2, against 5 mg at 1, gives 2 × 2 = 4 times the base level.
        assertEquals(4 * base[at].e2, curve(inj(scale = 2.0), listOf(dose(t0, 10.0)))[at].e2, 1e-9)
        // A per-ester scale of 3 replaces the treatment's 7, giving 10 / 5 × 3 = 6.
        assertEquals(6 * base[at].e2, curve(inj(scale = 7.0), listOf(dose(t0, 10.0)), scales = mapOf("EV" to 3.0))[at].e2, 1e-9)
        // A per-ester k of 0 leaves T at its base of 6 whatever the E2 level.
        assertEquals(6.0, curve(inj(), k = mapOf("EV" to 0.0))[at].t, 1e-9)
        // A large k drives T down to the configured floor of 1, a day after the dose when E2 is
        // well above zero.
        assertEquals(1.0, curve(inj(), cfg = TConfig(base = 5.0, floor = 1.0, k = 10.0))[at].t, 1e-6)
        // Gel: peak at its absorption time, then its elimination half-life; F scales; other types add no E2.
        val gel = Treatment(id = 2, name = "gel", type = TreatmentType.ESTRADIOL, route = AdministrationRoute.TRANSDERMAL_GEL,
            doseAmount = 2.0, doseUnit = "mg", absorptionHours = 4f, eliminationHalfLifeHours = 24f, bioavailabilityFraction = 0.8f)
        val aa = Treatment(id = 3, name = "cpa", type = TreatmentType.ANTI_ANDROGEN, route = AdministrationRoute.ORAL, doseAmount = 10.0, doseUnit = "mg")
        // The anti-androgen dose sits in the same log to show that it adds nothing to E2.
        val gelLogs = listOf(dose(t0, 2.0, id = 2), dose(t0 - h, 10.0, id = 3))
        // This curve starts at t0, so index i is t0 + i × h.
        val g = PK.computeCurve(listOf(gel, aa), gelLogs, t0, t0 + 4 * d, h, TConfig())
        // The peak falls exactly at the gel's 4 h absorption time.
        assertEquals(t0 + 4 * h, g.maxBy { it.e2 }.timestamp)
        // Index 72 is 24 h after index 48, one elimination half-life, so the ratio is one half.
        assertEquals(0.5, g[72].e2 / g[48].e2, 0.01)
        // Halving the bioavailability from 0.8 to 0.4 halves the level.
        assertEquals(g[10].e2 / 2, PK.computeCurve(listOf(gel.copy(bioavailabilityFraction = 0.4f)), gelLogs, t0, t0 + 4 * d, h, TConfig())[10].e2, 1e-9)
        // levelAt at a single instant returns exactly the curve's point there, T included.
        assertEquals(g[10], PK.levelAt(listOf(gel, aa), gelLogs, t0 + 10 * h, TConfig(), null, null))
    }

    @Test
    fun forecastDosesFollowTheLastDoseAtTheInterval() {
        val t = inj(interval = 7.0)
        // This treatment's last dose is at day 7, 6 mg of EEN. The dose of treatment 2 at day 9
        // does not count.
        val logs = listOf(dose(t0), dose(t0 + 7 * d, 6.0, ester = "EEN"), dose(t0 + 9 * d, id = 2))
        // Forecasting from day 10 up to day 35 inclusive gives days 14, 21, 28 and 35, each
        // copying the last dose's amount and ester.
        val f = PK.generateForecastDoses(t, logs, t0 + 35 * d, t0 + 10 * d)
        assertEquals(listOf(14L, 21, 28, 35).map { t0 + it * d }, f.map { it.timestamp })
        assertTrue(f.all { it.treatmentId == 1L && it.doseAmount == 6.0 && it.esterType == "EEN" })
        // From day 15, the day 14 slot has passed, so the first forecast dose is on day 21.
        assertEquals(t0 + 21 * d, PK.generateForecastDoses(t, logs, t0 + 35 * d, t0 + 15 * d).first().timestamp) // missed slot skipped
        // A treatment without an interval, or an inactive one, gets no forecast.
        assertTrue(PK.generateForecastDoses(inj(), logs, t0 + 35 * d, t0 + 10 * d).isEmpty())
        assertTrue(PK.generateForecastDoses(t.copy(isActive = false), logs, t0 + 35 * d, t0 + 10 * d).isEmpty())
    }

    @Test
    fun calibrationAndFitsRecoverLabsMadeFromTwiceTheModel() {
        val ev = inj()
        // Seven weekly 1 mg doses. The truth is the same treatment at scale 2, and labs at four
        // times between day 10 and day 38, 5 h into the day, are read from it.
        val doses = (0..6).map { dose(t0 + it * 7 * d, 1.0) }
        val truth = listOf(ev.copy(scaleFactor = 2.0))
        val times = listOf(10L, 19, 30, 38).map { t0 + it * d + 5 * h }
        val e2Labs = times.map { lab("E2", e2(truth, doses, it), it) }
        // T labs made with k = 0.1 from the true E2, given in ng/dL.
        val tLabs = times.map { lab("t", 100 * PK.levelAt(truth, doses, it, TConfig(k = 0.1), null, null).t, it, "ng/dL") }
        // autoByModel takes Compose states, as the chart supplies them, and returns one fit per
        // model name.
        val auto = autoByModel(mutableStateOf(listOf(ev)), mutableStateOf(doses),
            mutableStateOf(e2Labs + tLabs), mutableStateOf(TConfig()))
        val ese = auto.getValue("ESE")
        // The E2 fit recovers the factor 2 both as the per-ester scale and in the treatment's
        // scaleFactor.
        assertEquals(2.0, ese.esterScales.getValue("EV"), 1e-6)
        assertEquals(2.0, ese.treatments.single().scaleFactor, 1e-6)
        assertEquals(0.1, ese.tConfig.k, 1e-4)
        assertEquals(0.1, ese.tKPerEster.getValue("EV"), 1e-4)
        assertTrue(auto.getValue("WHS").esterScales.getValue("EV") < 1.9) // each model its own fit (WHS peaks higher)
        // Without labs, autoCalibrated returns the inputs unchanged, with empty maps.
        val none = PK.autoCalibrated(listOf(ev), doses, emptyList(), TConfig())
        assertTrue(none.esterScales.isEmpty() && none.tKPerEster.isEmpty() && none.treatments == listOf(ev) && none.tConfig == TConfig())
        // The treatment editor's scale fit and the T model card's fit.
        assertEquals(2.0, PK.computeScaleFactor(ev, doses, e2Labs)!!, 1e-6)
        // Both fits return null when there are no doses, here and in the T calibration below.
        assertNull(PK.computeScaleFactor(ev, emptyList(), e2Labs))
        // Starting from k = 2, the T calibration still lands on the k of 0.1 used to make the
        // labs.
        val cfg = PK.computeTConfigCalibration(tLabs, truth, doses, TConfig(k = 2.0))!!
        assertEquals(0.1, cfg.k, 1e-4)
        assertEquals(TConfig(k = cfg.k), cfg) // base and floor kept
        assertNull(PK.computeTConfigCalibration(tLabs, truth, emptyList(), TConfig()))
    }

    @Test
    fun reminderFiresAtItsHourAfterTheIntervalOrTheNextDayOnceItPassed() {
        // Times are built in the system zone from one fixed local day, so the checks hold in
        // whichever zone the JVM runs.
        val zone = ZoneId.systemDefault()
        val day0 = LocalDate.of(2025, 3, 3)
        fun at(days: Long, hh: Int, mm: Int) = day0.plusDays(days).atTime(hh, mm).atZone(zone).toInstant().toEpochMilli()
        val t = inj(interval = 7.0).copy(reminderEnabled = true, reminderHour = 9, reminderMinute = 30)
        val logs = listOf(dose(at(0, 20, 0)), dose(at(1, 8, 0), id = 2))
        // This treatment's last dose is on day 0 at 20:00. Seven days later gives day 7 at the
        // reminder time of 09:30. Treatment 2's dose is ignored.
        assertEquals(at(7, 9, 30), PK.nextReminderFireFor(t, logs, at(2, 12, 0)))
        // At 10:00 on day 7 that time has passed, so the reminder fires at 09:30 the next day.
        assertEquals(at(8, 9, 30), PK.nextReminderFireFor(t, logs, at(7, 10, 0)))
        // With no interval, from day 0 at 21:00 the next firing is day 1 at 09:30.
        assertEquals(at(1, 9, 30), PK.nextReminderFireFor(t.copy(forecastIntervalDays = null), logs, at(0, 21, 0)))
        // With no dose logged, it fires at the reminder time on the same day while that is still
        // ahead.
        assertEquals(at(0, 9, 30), PK.nextReminderFireFor(t, emptyList(), at(0, 6, 0)))
        assertNull(PK.nextReminderFireFor(t.copy(reminderEnabled = false), logs, at(2, 12, 0)))
    }

    @Test
    fun extremaUnitsAndTheSignificanceRule() {
        fun pts(vararg v: Double) = v.mapIndexed { i, x -> LevelPoint(i * h, x, 0.0) }
        // The points are an hour apart. With a threshold of 2, the zigzag gives peaks of 10 at 2 h
        // and 6 h and a trough of 0 at 4 h. The end points are not extrema.
        val ex = PK.detectExtrema(pts(0.0, 5.0, 10.0, 5.0, 0.0, 5.0, 10.0, 5.0), { it.e2 }, 2.0)
        assertEquals(listOf(PK.Extremum(2 * h, 10.0, true), PK.Extremum(4 * h, 0.0, false), PK.Extremum(6 * h, 10.0, true)), ex)
        // The dip of 1 between the two 10s is under 2, so they form one peak, kept at the first.
        // The end points again give nothing.
        assertEquals(listOf(PK.Extremum(h, 10.0, true)), PK.detectExtrema(pts(0.0, 10.0, 9.0, 10.0, 0.0), { it.e2 }, 2.0))
        assertTrue(PK.detectExtrema(pts(0.0, 1.0, 0.0), { it.e2 }, 2.0).isEmpty())
        // Each value is 2 ng/mL expressed in that unit.
        for ((unit, v) in listOf("ng/mL" to 2.0, "ng/dL" to 200.0, "ng/L" to 2000.0, "pg/mL" to 2000.0, "nmol/L" to 2.0 / 0.28842))
            assertEquals(unit, 2.0, PK.convertTToNgMl(v, unit), 1e-9)
        // A unit the conversion does not list is returned unchanged.
        assertEquals(3.0, PK.convertTToNgMl(3.0, "mIU/L"), 0.0)
        assertTrue(PK.labIsSignificant(5.0, 0.0) && PK.labIsSignificant(10.0, 100.0))
        assertTrue(!PK.labIsSignificant(0.5, 0.0) && !PK.labIsSignificant(9.0, 100.0) && !PK.labIsSignificant(Double.NaN, 0.0))
    }

    @Test
    fun profileStoreLoadsAndSamplesAJson() {
        val k = ln(2.0) / 24 // one-day half-life
        // Entries 3 to 59 continue the decay from 100 at index 2, one entry per hour. Locale.ROOT
        // keeps a point as the decimal separator, so the JSON parses in any locale.
        val tail = (3 until 60).joinToString(",") { "%.6f".format(java.util.Locale.ROOT, 100 * exp(-k * (it - 2))) }
        // The EV_tfs key answers for TFS, so the model part of a key is matched regardless of
        // case.
        PKProfileStore.initWithJson("""{"profiles":{"EV_ESE":[0,40,100,$tail],"EV_tfs":[0,1]}}""")
        assertTrue(PKProfileStore.hasProfile("EV", "ESE") && PKProfileStore.hasProfile("EV", "TFS") && !PKProfileStore.hasProfile("EU", "ESE"))
        // Three leading entries plus 57 tail entries give 60.
        assertEquals(60, PKProfileStore.profileLength("EV", "ESE"))
        // Halfway between 40 at index 1 and 100 at index 2 is 70, so sampling interpolates
        // linearly.
        assertEquals(70.0, PKProfileStore.sample("EV", "ESE", 1.5), 1e-4)
        // k is per hour, so a 24 h half-life reads as one day.
        assertEquals(1.0, PKProfileStore.terminalHalfLifeDays("EV", "ESE")!!, 1e-3)
        // Index 88 is 48 h past index 40, two half-lives, so the value is a quarter. The decay
        // goes on past index 59.
        assertEquals(PKProfileStore.sample("EV", "ESE", 40.0) / 4, PKProfileStore.sample("EV", "ESE", 88.0), 1e-3) // tail beyond the array
        assertEquals(0.0, PKProfileStore.sample("EV", "ESE", 0.0), 0.0)
        // EV has no WHS profile, which samples as 0.
        assertEquals(0.0, PKProfileStore.sample("EV", "WHS", 5.0), 0.0)
    }

    @Test
    fun bloodDrawIsRecommendedAtTheTroughOnceTheRegimeIsStable() {
        val now = t0
        val ev = inj(interval = 7.0)
        // Eight weekly doses, the latest a day before now, so the regime began 50 days ago and the
        // next injection is due in 6 days.
        val weekly = (0..7).map { dose(now - d - it * 7 * d) }
        // The scale map is keyed by lower-case "ev" yet applies to EV. The trough is set one hour
        // before the injection.
        val rec = LabTiming.nextBloodDrawRecommendation(listOf(ev), weekly, emptyList(), now, mapOf("ev" to 2.0))!!
        assertEquals(now + 6 * d, rec.injectionMs)
        assertEquals(now + 6 * d - h, rec.troughMs)
        assertEquals(now - 50 * d, rec.regimeStartMs)
        assertTrue(rec.wasAlreadyStabilized && rec.ester == "EV")
        // The predicted E2 is the model level at the trough times the ester scale of 2.
        assertEquals(2 * e2(listOf(ev), weekly, rec.troughMs), rec.predictedE2!!, 1e-9)
        // Issue 12: the ester scale replaces the treatment's own scaleFactor, as in the calibrated model.
        val scaled = listOf(ev.copy(scaleFactor = 1.5))
        assertEquals(PK.levelAt(scaled, weekly, rec.troughMs, TConfig(), null, mapOf("EV" to 2.0)).e2,
            LabTiming.nextBloodDrawRecommendation(scaled, weekly, emptyList(), now, mapOf("ev" to 2.0))!!.predictedE2!!, 1e-9)
        // Started a week ago: stable only after 5 × 2.94 days, so the trough before the second forecast dose.
        val recent = LabTiming.nextBloodDrawRecommendation(listOf(ev), weekly.take(2), emptyList(), now)!!
        assertEquals(now + 13 * d, recent.injectionMs)
        assertTrue(!recent.wasAlreadyStabilized && recent.stabilizedAtMs in now + 6 * d..recent.troughMs && recent.predictedE2 == null)
        // A lab after that trough pushes it to the next one; no interval, no recommendation.
        assertEquals(now + 20 * d, LabTiming.nextBloodDrawRecommendation(listOf(ev), weekly.take(2), listOf(lab("E2", 100.0, now + 13 * d - h)), now)!!.injectionMs)
        assertNull(LabTiming.nextBloodDrawRecommendation(listOf(ev.copy(forecastIntervalDays = null)), weekly, emptyList(), now))
    }

    @Test
    fun labAnchoredCurvePassesThroughSignificantLabsAndKeepsTheModelShape() {
        val ev = inj()
        val doses = (0..3).map { dose(t0 + it * 7 * d) }
        val m = { ts: Long -> e2(listOf(ev), doses, ts) }
        val (a, b) = t0 + 3 * d to t0 + 10 * d
        // Before any dose (model 0) and in the washout (under 10 % of the highest prediction): not anchors.
        val labs = listOf(lab("E2", 50.0, t0 - d), lab("e2", 2 * m(a), a), lab("E2", 3 * m(b), b), lab("E2", 80.0, t0 + 41 * d))
        val scaled = listOf(ev.copy(scaleFactor = 5.0)) // the curve ignores scaleFactor
        val c = LabTrajectoryModel.computeLabAnchoredCurve(scaled, doses, labs, t0 - 5 * d, t0 + 100 * d)
        assertEquals(2, c.anchoredLabs)
        assertEquals(b, c.lastAnchorMs)
        // Without extension, the curve spans only from the first anchor to the last.
        assertEquals(listOf(a, b), listOf(c.points.first().timestamp, c.points.last().timestamp))
        assertEquals(2 * m(a), c.points.first().e2, 1e-9)
        assertEquals(3 * m(b), c.points.last().e2, 1e-9)
        val mid = c.points.first { it.timestamp == (a + b) / 2 }
        // Midway between the anchors, the log of the ratio is halfway between ln 2 and ln 3, so
        // the ratio is √6.
        assertEquals(sqrt(6.0), mid.e2 / m(mid.timestamp), 1e-9) // log-linear ratio between anchors
        // Extended: ratio held at the last anchor's up to the last dose's cutoff (10 × the longest EV half-life, WHS's).
        val x = LabTrajectoryModel.computeLabAnchoredCurve(scaled, doses, labs, t0 - 5 * d, t0 + 100 * d, extendBeyondLastLab = true)
        // 10 × ln 2 / 0.223 × 24 is about 746 h. It is truncated to 745 whole hours and counted
        // from the last dose on day 21.
        val cutoffH = 10 * ln(2.0) / 0.223 * 24
        assertEquals(t0 + 21 * d + cutoffH.toLong() * h, x.points.last().timestamp)
        // At day 23, past the last anchor on day 10, the level keeps the last ratio of 3 to the
        // model.
        val later = x.points.first { it.timestamp == t0 + 23 * d }
        assertEquals(3 * m(later.timestamp), later.e2, 1e-9)
        // The first two labs leave a single anchor, since the first one predates the doses, and a
        // single anchor gives no curve.
        assertTrue(LabTrajectoryModel.computeLabAnchoredCurve(scaled, doses, labs.take(2), t0, t0 + 100 * d).points.isEmpty())
    }
}
