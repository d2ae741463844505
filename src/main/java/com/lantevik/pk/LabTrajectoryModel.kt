package com.lantevik.pk

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

/**
 * Shape-from-analytical, level-from-labs — the design law.
 *
 * The analytical pharmacokinetic engines own the SHAPE of the curve (where the
 * hormone is trending between draws: peaks, troughs, the washout tail).
 * Measured lab draws own only the LEVEL (where the hormone actually was at the
 * instant each blood sample was taken).
 *
 * At each trusted lab timestamp the raw analytical model is re-anchored to the
 * measurement:
 *
 *     ρ_i  = C_lab_i / M_raw(t_i)        // scale that forces model = lab
 *     R(t) = M_raw(t) · ρ(t)             // calibrated curve at time t
 *
 * Between draws, ρ(t) is interpolated log-linearly over time. Consequences:
 *   - the curve passes EXACTLY through every lab point (by construction);
 *   - between labs it inherits the model's shape;
 *   - outside the lab range the ratio is held flat at the nearest anchor ratio.
 */
object LabTrajectoryModel {

    /**
     * points is empty whenever fewer than two labs anchor or the render window collapses;
     * anchoredLabs still reports the accepted anchor count, and lastAnchorMs is set only when
     * points were rendered.
     */
    data class AnchoredCurve(
        val points: List<LevelPoint>,
        val anchoredLabs: Int,
        val lastAnchorMs: Long? = null
    )

    /**
     * Build a lab-anchored calibrated curve.
     *
     * Anchor ratio for each lab: the lab's level divided by the unscaled
     * analytical model's prediction at that instant.
     *
     * @param startMs / @param endMs   time span to render (chart window or horizon)
     * @param stepMs                   grid step (default 1 h)
     * @param modelOverride            E2 model passed to the engine, or null.
     * @param extendBeyondLastLab      when true, the curve continues past the last
     *                                  lab up to the end of the cutoff window of the
     *                                  latest estradiol dose; the ratio beyond the
     *                                  last anchor is held flat.
     */
    fun computeLabAnchoredCurve(
        treatments: List<Treatment>,
        doseLogs: List<DoseLog>,
        e2Labs: List<LabResult>,
        startMs: Long,
        endMs: Long,
        stepMs: Long = 60 * 60_000L,
        modelOverride: String? = null,
        extendBeyondLastLab: Boolean = false
    ): AnchoredCurve {
        if (startMs >= endMs) return AnchoredCurve(emptyList(), 0)
        val estrogens = treatments.filter { it.type == TreatmentType.ESTRADIOL }
        if (estrogens.isEmpty()) return AnchoredCurve(emptyList(), 0)

        // Analytical layer runs UNSCALED here — we re-anchor to labs ourselves, so
        // the engine's treatment.scaleFactor must not pre-bias the shape.
        val raw = estrogens.map { it.copy(scaleFactor = 1.0) }
        val rawCtx = PharmacokineticEngine.prepareE2Context(raw, doseLogs)

        // 1. Calibration ratios: a lab becomes an anchor only when the engine judges
        //    its prediction significant against the highest prediction accepted so
        //    far. See `labIsSignificant` for the verdict.
        val anchors = mutableListOf<Pair<Long, Double>>() // (lab time, ratio)
        var maxPredictionSoFar = 0.0
        /**
         * Labs must be processed oldest first, because maxPredictionSoFar makes each verdict
         * depend on earlier anchors, and ratioAt needs anchors in time order. The marker match
         * ignores case.
         */
        for (lab in e2Labs.filter { it.marker.equals("E2", true) }.sortedBy { it.timestamp }) {
            val predicted = PharmacokineticEngine.e2At(rawCtx, lab.timestamp, modelOverride)
            if (PharmacokineticEngine.labIsSignificant(predicted, maxPredictionSoFar)) {
                // The ratio is lab over prediction; for example, a 200 lab against a 160
                // prediction gives 1.25, scaling the model up by 25 % at that instant.
                anchors.add(lab.timestamp to (lab.value / predicted))
                if (predicted > maxPredictionSoFar) maxPredictionSoFar = predicted
            }
        }
        /**
         * One anchor cannot define an interpolated ratio, so the curve stays empty.
         */
        if (anchors.size < 2) return AnchoredCurve(emptyList(), anchors.size) // <2 anchors: not an anchored curve

        // 2. Render across [max(startMs, firstLabMs), min(endMs, extensionEnd)].
        //    Without extension the right wall is the last lab. With extension it
        //    shifts to the end of the latest estradiol dose's cutoff window, and the
        //    ratio beyond the last anchor is held FLAT at the last anchor ratio (see
        //    `ratioAt`).
        val firstLabMs = anchors.first().first
        val lastLabMs  = anchors.last().first
        val t0 = max(startMs, firstLabMs)
        val t1 = if (extendBeyondLastLab) {
            val horizonEnd = extensionHorizonEndMs(estrogens, doseLogs, lastLabMs)
            // When there is no usable dose window, the right wall falls back to the last lab, the
            // same as rendering without extension.
            minOf(endMs, horizonEnd ?: lastLabMs)
        } else {
            minOf(endMs, lastLabMs)
        }
        /**
         * This covers a requested window that ends before the first anchor or starts after the
         * right wall.
         */
        if (t1 <= t0) return AnchoredCurve(emptyList(), anchors.size)
        val out = ArrayList<LevelPoint>()
        var t = t0
        /**
         * The right end is inclusive, but the final point lands short of t1 when the span is not a
         * multiple of stepMs. stepMs must be positive or the loop never ends.
         */
        while (t <= t1) {
            val m   = PharmacokineticEngine.e2At(rawCtx, t, modelOverride)
            val rho = ratioAt(anchors, t)
            // The third field is always 0.0 on this curve.
            out.add(LevelPoint(t, m * rho, 0.0))
            t += stepMs
        }
        return AnchoredCurve(out, anchors.size, lastLabMs)
    }

    /**
     * Right-hand boundary for the extension: end of the cutoff window after the
     * latest estradiol dose, or null when there is no such dose or its window
     * ends at or before the last lab.
     */
    internal fun extensionHorizonEndMs(
        estrogenTreatments: List<Treatment>,
        doseLogs: List<DoseLog>,
        lastLabMs: Long
    ): Long? {
        val e2Doses = doseLogs.filter { log -> estrogenTreatments.any { it.id == log.treatmentId } }
        val last = e2Doses.maxByOrNull { it.timestamp } ?: return null
        // This lookup cannot fail because e2Doses only holds logs whose treatmentId matches one of
        // these treatments.
        val tr = estrogenTreatments.first { it.id == last.treatmentId }
        // The cutoff converts from hours to ms; for example, 168 h becomes 604,800,000 ms.
        val cutoffMs = (PharmacokineticEngine.cutoffHours(tr) * PharmacokineticEngine.HOUR_MS).toLong()
        val lastWindowEnd = last.timestamp + cutoffMs
        return if (lastWindowEnd > lastLabMs) lastWindowEnd else null
    }

    /** Piecewise-log interpolation only — extrapolation is FLAT at the nearest
     *  anchor's ratio on BOTH ends. */
    internal fun ratioAt(anchors: List<Pair<Long, Double>>, tMs: Long): Double {
        // Anchors must be non-empty and sorted by time.
        if (tMs <= anchors.first().first) return anchors.first().second   // early: hold first-anchor ratio
        if (tMs >= anchors.last().first) return anchors.last().second     // late: hold last-anchor ratio
        for (i in 0 until anchors.size - 1) {
            val (t0, r0) = anchors[i]
            val (t1, r1) = anchors[i + 1]
            if (tMs in t0..t1) {
                // When two anchors share a timestamp, the later anchor's ratio wins.
                if (t1 <= t0) return r1
                val f = (tMs - t0).toDouble() / (t1 - t0)
                // Interpolation is linear in log space, so both ratios must be positive. For
                // example, with r0 = 1, r1 = 4 and f = 0.5, ln gives 0.693 and exp gives 2, the
                // geometric mean.
                val lr = ln(r0) + (ln(r1) - ln(r0)) * f
                return exp(lr)
            }
        }
        return anchors.last().second
    }
}
