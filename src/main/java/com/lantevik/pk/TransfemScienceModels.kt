/*
 * Looks up fitted three-rate curve parameters by ester code and turns a time offset into a
 * concentration value. Lookups uppercase the key first, so "ev" and "EV" find the same entry.
 * sample converts hours to days, evaluates the three-exponential curve at that time and divides by
 * the model's fitted dose. It returns 0.0 for non-positive times and for unknown esters.
 */
package com.lantevik.pk

import kotlin.math.exp
import kotlin.math.ln

object TransfemScienceModels {
    private val MODELS = mapOf(
        "EV" to V3C("EV", 2596.05956, 2.38229125, 0.23345814, 1.37642769),
        "EEN" to V3C("EEN", 333.874181, 0.42412968, 0.43452980, 0.15291485),
        "EU" to V3C("EU", 65.9493374, 0.29634323, 4.79933757E06, 0.03141554),
        "EB" to V3C("EB", 170500000.0, 3.22397192, 0.58870148, 70721.4018),
        "EC" to V3C("EC", 1920.89671, 0.10321089, 0.89854779, 0.89359759),
        "ECS" to V3C("ECS", 156690000.0, 0.13586726, 2.51772731, 74768.1493),
        "PEP" to V3C("PEP", 34.46836875, 0.02456035, 135643.711, 0.10582368)
    )

    data class V3C(
        val ester: String,
        val D: Double,
        val k1: Double,
        val k2: Double,
        val k3: Double,
        val fitDoseMg: Double = 5.0
    ) {
        // The slowest rate sets the terminal phase; for EV, ln 2 / 0.23345814 ≈ 2.97 days.
        val terminalHalfLifeDays: Double
            get() = ln(2.0) / minOf(k1, k2, k3)
    }

    fun hasModel(ester: String): Boolean = MODELS.containsKey(ester.uppercase())

    fun model(ester: String): V3C? = MODELS[ester.uppercase()]

    fun sample(ester: String, dtHours: Double): Double {
        // Zero or negative elapsed time contributes nothing, so a dose at or after the sample
        // instant adds 0.0.
        if (dtHours <= 0.0) return 0.0
        val m = model(ester) ?: return 0.0
        val t = dtHours / 24.0
        // The curve is scaled to fitDoseMg (default 5.0), so dividing gives a per-mg value.
        return rawConcentrationDays(m, t) / m.fitDoseMg
    }

    // Three-compartment concentration at tDays for the model's fitted dose
    private fun rawConcentrationDays(m: V3C, tDays: Double): Double {
        val D = m.D
        val k1 = m.k1
        val k2 = m.k2
        val k3 = m.k3
        // The three rates must be pairwise distinct, because every denominator is a product of
        // their differences.
        return D * k1 * k2 * (
            exp(-k1 * tDays) / ((k1 - k2) * (k1 - k3)) +
                exp(-k3 * tDays) / ((k1 - k3) * (k2 - k3)) +
                exp(-k2 * tDays) * (k3 - k1) / ((k1 - k2) * (k1 - k3) * (k2 - k3))
            )
    }
}
