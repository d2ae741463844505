package com.lantevik.pk

import android.content.Context
import com.google.gson.JsonParser
import kotlin.math.exp
import kotlin.math.ln

/**
 * Fixed 2-compartment PK parameters per ester.
 *
 * Concentration C(t) for a single dose is
 *   C(t) = dose · d · [ k1·k2·( e^{-k1·t}/((k1-k2)(k1-k3)) - e^{-k2·t}/((k1-k2)(k2-k3))
 *                        + e^{-k3·t}/((k1-k3)(k2-k3)) ) ]
 * where t is days since the (single) dose.
 */
object EstrannaiseModels {

    /**
     * Example: EV's smallest rate is 0.236, so ln2 / 0.236 ≈ 2.94 days.
     */
    data class Param(val d: Double, val k1: Double, val k2: Double, val k3: Double) {
        /** Terminal half-life in days = ln2 / smallest rate. */
        val terminalHalfLifeDays: Double
            get() = ln(2.0) / minOf(k1, k2, k3)
    }

    /** Mean parameters per ester code. */
    private val PK_PARAMETERS = mapOf(
        "EV"   to Param(d = 478.00,   k1 = 0.23600, k2 = 4.8500,  k3 = 1.2400),
        "EU"   to Param(d = 471.50,   k1 = 0.01729, k2 = 6.5280,  k3 = 2.2850),
        "EEN"  to Param(d = 191.40,   k1 = 0.11900, k2 = 0.6010,  k3 = 0.4020),
        "EC"   to Param(d = 246.00,   k1 = 0.08250, k2 = 3.5700,  k3 = 0.6690),
        "EB"   to Param(d = 1893.10,  k1 = 0.67000, k2 = 61.5000, k3 = 4.3400),
        "EUCS" to Param(d = 16.15,    k1 = 0.04600, k2 = 0.0220,  k3 = 0.1010),
    )

    fun hasModel(ester: String): Boolean = ester.uppercase() in PK_PARAMETERS

    fun model(ester: String): Param? = PK_PARAMETERS[ester.uppercase()]

    /** Relative E2 factor at [dtHours] from the dose; 0.0 before the dose. */
    fun sample(ester: String, dtHours: Double): Double {
        val m = model(ester) ?: return 0.0
        if (dtHours <= 0.0) return 0.0
        // Hours become days, e.g. 36 h → 1.5; with dose 1.0 the result scales only with d.
        return curveDays(dtHours / 24.0, 1.0, m)
    }

    /** Sample with explicit parameters instead of the mean row. */
    fun sampleWithParams(ester: String, dtHours: Double, p: Param): Double {
        if (dtHours <= 0.0) return 0.0
        return curveDays(dtHours / 24.0, 1.0, p)
    }

    // ------------------------------------------------------------------
    // MCMC posterior samples.
    // ------------------------------------------------------------------

    @Volatile private var mcmc: Map<String, List<Param>>? = null

    /**
     * Load the MCMC posterior from `assets/mcmc_samples.json` (compact
     * `{ESTER: [[d,k1,k2,k3], …]}`). Does nothing if already loaded.
     */
    fun init(context: Context) {
        if (mcmc != null) return
        synchronized(this) {
            // Re-checked under the lock because another thread may have finished loading after the
            // unlocked check.
            if (mcmc != null) return
            val json = context.assets.open("mcmc_samples.json")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            // initWithJson locks the same monitor again, which JVM monitors allow because they are
            // reentrant.
            initWithJson(json)
        }
    }

    /** Parse a JSON string into the MCMC parameter samples. */
    fun initWithJson(json: String) {
        synchronized(this) {
            val rawData = JsonParser.parseString(json).asJsonObject
            val parsed = mutableMapOf<String, MutableList<Param>>()
            for ((key, value) in rawData.entrySet()) {
                val samplesArray = value.asJsonArray
                val list = mutableListOf<Param>()
                for (element in samplesArray) {
                    // Each row needs at least four numbers in the order d, k1, k2, k3; extra
                    // values are ignored.
                    val row = element.asJsonArray
                    list.add(
                        Param(
                            d = row[0].asDouble,
                            k1 = row[1].asDouble,
                            k2 = row[2].asDouble,
                            k3 = row[3].asDouble
                        )
                    )
                }
                // Keys are uppercased to match the case-insensitive lookups; two keys differing
                // only in case collapse, and the later one wins.
                parsed[key.uppercase()] = list
            }
            // Published only after every row parses, so readers never see a partial map; a parse
            // exception leaves the previous state unchanged.
            mcmc = parsed
        }
    }

    /** Posterior samples for an ester, or empty if the MCMC samples weren't loaded. */
    fun mcmcSamples(ester: String): List<Param> = mcmc?.get(ester.uppercase()) ?: emptyList()

    /**
     * 2-compartment concentration at [t] days from a single dose of [dose]
     * (here always 1.0). Returns 0 before the dose.
     */
    private fun curveDays(t: Double, dose: Double, m: Param): Double {
        if (t < 0) return 0.0
        val d = m.d
        val k1 = m.k1
        val k2 = m.k2
        val k3 = m.k3

        var value = 0.0
        // A non-positive dose or d gives 0 without evaluating any exponentials.
        if (dose > 0 && d > 0) {
            // Branches test exact equality only, so rates that are close but unequal go through
            // the general formula.
            value += when {
                // Special case: All rates equal (k1 = k2 = k3)
                k1 == k2 && k2 == k3 ->
                    (dose * d * k1 * k1 * t * t * exp(-k1 * t)) / 2.0

                // Special case: k1 = k2, but k3 different
                k1 == k2 && k2 != k3 ->
                    (dose * d * k1 * k1 * (exp(-k3 * t) - exp(-k1 * t) * (1.0 + (k1 - k3) * t))) / (k1 - k3) / (k1 - k3)

                // Special case: k1 = k3, but k2 different
                k1 != k2 && k1 == k3 ->
                    (dose * d * k1 * k2 * (exp(-k2 * t) - exp(-k1 * t) * (1.0 + (k1 - k2) * t))) / (k1 - k2) / (k1 - k2)

                // Special case: k2 = k3, but k1 different
                k1 != k2 && k2 == k3 ->
                    (dose * d * k1 * k2 * (exp(-k1 * t) - exp(-k2 * t) * (1.0 - (k1 - k2) * t))) / (k1 - k2) / (k1 - k2)

                // General case for the mixed exponentials (distinct rates)
                else ->
                    dose * d * k1 * k2 * (
                            exp(-k1 * t) / (k1 - k2) / (k1 - k3) -
                                    exp(-k2 * t) / (k1 - k2) / (k2 - k3) +
                                    exp(-k3 * t) / (k1 - k3) / (k2 - k3)
                            )
            }
        }

        // Division by zero in the formulas above can yield NaN, which is mapped to 0 so callers
        // never receive NaN; infinities are not caught here.
        if (value.isNaN()) {
            value = 0.0
        }
        return value
    }
}
