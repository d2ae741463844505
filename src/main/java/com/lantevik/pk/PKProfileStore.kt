package com.lantevik.pk

import com.google.gson.JsonParser
import kotlin.math.exp
import kotlin.math.ln

/**
 * Stores and interpolates precomputed PK concentration profiles.
 *
 * Profiles are unit-dose concentration curves sampled at hourly intervals
 * for each ester type and model. Interpolates between hourly samples for
 * sub-hour precision.
 */
object PKProfileStore {
    private lateinit var profiles: Map<String, FloatArray>
    @Volatile private var initialized = false

    /**
     * profiles is assigned before the volatile flag is set, and readers check the flag first, so
     * the lateinit map is never read unassigned. A second call replaces every profile.
     */
    fun initWithJson(json: String) = synchronized(this) {
        val root = JsonParser.parseString(json).asJsonObject
        val profilesObj = root.getAsJsonObject("profiles")
        val map = mutableMapOf<String, FloatArray>()
        for ((key, value) in profilesObj.entrySet()) {
            val arr = value.asJsonArray
            // Array index i is the concentration i hours after a unit dose.
            map[key] = FloatArray(arr.size()) { i -> arr[i].asFloat }
        }
        profiles = map
        initialized = true
    }

    fun profileKey(ester: String, model: String): String {
        // Every model other than "TFS" maps to ese here, whereas sample and terminalHalfLifeDays
        // return 0.0 for unknown models.
        val m = if (model == "TFS") "tfs" else "ese"
        return "${ester}_$m"
    }

    /** Exact lookup, with a case-insensitive fallback for the exported JSON keys. */
    private fun lookup(key: String): FloatArray? {
        if (!initialized) return null
        profiles[key]?.let { return it }
        return profiles.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
    }

    fun hasProfile(ester: String, model: String): Boolean {
        return lookup(profileKey(ester, model)) != null
    }

    fun profileLength(ester: String, model: String): Int {
        return lookup(profileKey(ester, model))?.size ?: 0
    }

    /** Terminal half-life (days) of the unit-dose decay tail, read from the log
     *  slope over the last up-to-48 samples that are still at least 1 % of peak.
     *  Null when there is no profile or the tail isn't decaying; 0.0 for an
     *  unknown model. Exact for pure first-order exponentials. */
    fun terminalHalfLifeDays(ester: String, model: String): Double? {
        if (!initialized) return null
        val m = when (model) { "TFS" -> "tfs"; "ESE" -> "ese"; else -> return 0.0 }
        val arr = lookup("${ester}_$m") ?: return null
        val (_, k) = terminalDecayParameters(arr) ?: return null
        if (k >= 0) return null
        // For example, k = −0.01 per hour gives 69.3 h, which is 2.89 days.
        return ln(2.0) / (-k) / 24.0
    }

    /** (lastIdx, asymptotic decay rate per sample-hour) of the unit-dose tail. */
    private fun terminalDecayParameters(arr: FloatArray): Pair<Int, Double>? {
        var peak = 0f; var peakIdx = 0
        for (i in arr.indices) if (arr[i] > peak) { peak = arr[i]; peakIdx = i }
        if (peak <= 0f) return null
        val thr = peak * 0.01f
        var lastIdx = arr.size - 1
        // Trailing samples below 1 % of peak are dropped, so near-zero noise doesn't distort the
        // slope.
        while (lastIdx > 0 && arr[lastIdx] < thr) lastIdx--
        if (lastIdx <= 0) return null
        // The fit never starts before the peak, which keeps the absorption rise out of it; for
        // example, with lastIdx 300 and peak 20, i0 is 252.
        val i0 = maxOf(peakIdx, lastIdx - 48)
        if (lastIdx <= i0) return null
        // The 1e-12 floor keeps the denominator from being zero.
        val k = ln(arr[lastIdx].toDouble() / arr[i0].toDouble().coerceAtLeast(1e-12)) / (lastIdx - i0)
        return lastIdx to k
    }

    /**
     * Sample the unit-dose profile at [dtHours] past the injection.
     * dtHours is fractional and may exceed the array length — beyond the sampled
     * window the tail is extended as a first-order decay with the terminal rate.
     */
    fun sample(ester: String, model: String, dtHours: Double): Double {
        // A dose at or after the sample time contributes nothing.
        if (!initialized || dtHours <= 0) return 0.0
        val m = when (model) { "TFS" -> "tfs"; "ESE" -> "ese"; else -> return 0.0 }
        val arr = lookup("${ester}_$m") ?: return 0.0
        if (arr.size < 2) return 0.0
        val lastIdx = arr.size - 1
        if (dtHours >= lastIdx) {
            val (tIdx, k) = terminalDecayParameters(arr) ?: return 0.0
            // The extrapolation starts from the trimmed tail index, which can be earlier than the
            // array end.
            return arr[tIdx] * exp((dtHours - tIdx) * k)
        }
        // For example, dtHours 2.25 with arr[2] = 10 and arr[3] = 14 gives 11.0.
        val i = dtHours.toInt().coerceIn(0, lastIdx - 1)
        val frac = dtHours - i
        return arr[i] + (arr[i + 1] - arr[i]) * frac
    }
}
