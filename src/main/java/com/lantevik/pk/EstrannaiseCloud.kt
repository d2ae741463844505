package com.lantevik.pk

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType

/**
 * Nuage de courbes plasmatiques E2 bayésiennes.
 *
 * Rejoue la simulation E2 plasmatique avec les échantillons MCMC postérieurs
 * et trace [nbCurves] courbes, une par tirage.
 */
object EstrannaiseCloud {

    /** Nb de courbes du nuage par défaut. */
    const val DEFAULT_NB_CURVES = 32

    /**
     * Construit [nbCurves] courbes plasmatiques (panel E2).
     *
     * @param scalePerEster si fourni, facteur d'échelle par ester utilisé à la
     *  place du facteur du traitement.
     */
    fun compute(
        treatments: List<Treatment>,
        doseLogs: List<DoseLog>,
        startMs: Long,
        endMs: Long,
        stepMs: Long,
        nbCurves: Int = DEFAULT_NB_CURVES,
        scalePerEster: Map<String, Double>? = null,
    ): List<List<LevelPoint>> {
        // An empty or reversed range, a non-positive step, or fewer than two curves yields no
        // cloud.
        if (startMs >= endMs || stepMs <= 0L || nbCurves < 2) return emptyList()

        // Doses jusqu'à endMs, estradiol au modèle de profil, avec ester couvert,
        // et tirages MCMC par ester.
        val doses = ArrayList<Pair<DoseLog, Treatment>>()
        val samplesByEster = HashMap<String, List<EstrannaiseModels.Param>>()
        for (log in doseLogs) {
            if (log.timestamp > endMs) continue
            val t = treatments.firstOrNull { it.id == log.treatmentId } ?: continue
            if (t.type != TreatmentType.ESTRADIOL || !t.usesProfileModel) continue
            val ester = PharmacokineticEngine.doseEster(t, log)
            if (!EstrannaiseModels.hasModel(ester)) continue
            if (!samplesByEster.containsKey(ester)) {
                // If any covered ester has no MCMC samples, the whole cloud is abandoned rather
                // than drawn from part of the doses.
                samplesByEster[ester] = EstrannaiseModels.mcmcSamples(ester).ifEmpty { return emptyList() }
            }
            doses += log to t
        }
        if (doses.isEmpty()) return emptyList()

        // Sample indices are bounded by the smallest ester's sample list. Example: 100 and 60
        // samples with 32 curves give maxSamples 60, nDrawn 32, stride 1 (60/32 = 1.875,
        // truncated).
        val maxSamples = samplesByEster.values.minOf { it.size }
        val nDrawn = minOf(nbCurves, maxSamples)
        val stride = (maxSamples.toDouble() / nDrawn).toInt().coerceAtLeast(1)
        val tFirst = doses.minOf { it.first.timestamp }
        // Curves start at the later of startMs and the first kept dose, which avoids a flat zero
        // lead-in.
        val t0 = maxOf(startMs, tFirst)
        if (t0 > endMs) return emptyList()

        val cloud = ArrayList<List<LevelPoint>>()
        for (m in 0 until nbCurves) {
            // When nbCurves exceeds maxSamples, later indices clamp to the last sample, so those
            // curves repeat one draw.
            val s = minOf(m * stride, maxSamples - 1)
            val params = samplesByEster.mapValues { (_, list) -> list[minOf(s, list.size - 1)] }
            val curve = ArrayList<LevelPoint>()
            var t = t0
            while (t <= endMs) {
                var lvl = 0.0
                for ((log, treatment) in doses) {
                    if (log.timestamp > t) continue
                    // Elapsed hours since the dose. Doses after t have already been skipped.
                    val dt = (t - log.timestamp) / PharmacokineticEngine.HOUR_MS
                    val ester = PharmacokineticEngine.doseEster(treatment, log)
                    val scale = scalePerEster?.get(ester) ?: treatment.scaleFactor
                    val c = EstrannaiseModels.sampleWithParams(ester, dt, params.getValue(ester))
                    // Doses add up linearly. A per-ester scale, when given, replaces
                    // treatment.scaleFactor.
                    lvl += c * log.doseAmount * scale
                }
                curve += LevelPoint(t, lvl, 0.0)
                t += stepMs
            }
            // A step larger than the range leaves a single point, and such a curve is dropped.
            if (curve.size >= 2) cloud += curve
        }
        return cloud
    }
}
