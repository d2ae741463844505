/*
 * Evaluates per-ester three-exponential concentration curves using bioavailability, AUC and three
 * rate constants. It uses the same case-insensitive lookup and the same zero-return rules for
 * non-positive time and unknown esters as the other model object. Unlike that object, sample
 * returns the curve value without dividing by any dose.
 */
package com.lantevik.pk

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.min

/**
 * WHSAH three-exponential concentration curves.
 * Formula (in days):
 * Cp(t) = F * AUC * k_a * k_el * k_t * [1/((k_a-k_el)(k_a-k_t)) * e^(-k_a t)
 *         - 1/((k_a-k_el)(k_el-k_t)) * e^(-k_el t)
 *         + 1/((k_a-k_t)(k_el-k_t)) * e^(-k_t t)]
 */
object WhsahModels {
    private val MODELS = mapOf(
        "EEN" to WHS("EEN", 0.708, 875.4, 0.09441, 3.354, 0.4078),
        "EV" to WHS("EV", 0.764, 621.3, 0.223, 17.62, 1.305),
        "EB" to WHS("EB", 0.723, 889.9, 0.522, 521.9, 5.223),
        "EC" to WHS("EC", 0.687, 554.5, 0.088, 17.95, 0.7177),
        "ECS" to WHS("ECS", 0.687, 852.6, 0.0973, 218.67, 6.624),
        "EU" to WHS("EU", 0.618, 385.8, 0.02189, 183.4, 1.564)
    )

    data class WHS(
        val ester: String,
        val F: Double,
        val auc: Double,
        val k1: Double,
        val k2: Double,
        val k3: Double
    ) {
        // For EEN, the smallest rate is k1 = 0.09441, giving ln 2 / 0.09441 ≈ 7.34 days.
        val terminalHalfLifeDays: Double
            get() = ln(2.0) / min(k1, min(k2, k3))
    }

    fun hasModel(ester: String): Boolean = MODELS.containsKey(ester.uppercase())

    fun model(ester: String): WHS? = MODELS[ester.uppercase()]

    fun sample(ester: String, dtHours: Double): Double {
        if (dtHours <= 0.0) return 0.0
        val m = model(ester) ?: return 0.0
        // Elapsed hours are divided by 24, because the rates are per day.
        return rawConcentrationDays(m, dtHours / 24.0)
    }

    private fun rawConcentrationDays(m: WHS, tDays: Double): Double {
        // k1, k2 and k3 take the roles of k_a, k_el and k_t in the formula above. part2 is
        // subtracted on the return line, matching the formula's sign pattern, and all three rates
        // must differ to avoid zero denominators.
        val part1 = exp(-m.k1 * tDays) / ((m.k1 - m.k2) * (m.k1 - m.k3))
        val part2 = exp(-m.k2 * tDays) / ((m.k1 - m.k2) * (m.k2 - m.k3))
        val part3 = exp(-m.k3 * tDays) / ((m.k1 - m.k3) * (m.k2 - m.k3))
        return m.F * m.auc * m.k1 * m.k2 * m.k3 * (part1 - part2 + part3)
    }
}
