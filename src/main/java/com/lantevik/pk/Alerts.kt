package com.lantevik.pk

object Alerts {

    enum class Level { HIGH, LOW }

    /** Seuils personnels du patient (null = non configuré / borne ignorée). */
    data class Thresholds(
        val e2High: Double? = null,   // estradiol-E2 max (pg/mL)
        val e2Low: Double? = null,    // estradiol-E2 min (pg/mL)
        val tHigh: Double? = null,    // testostérone-T max (ng/mL)
        val tLow: Double? = null,     // testostérone-T min (ng/mL)
    ) {
        /** True si les bornes sont cohérentes (max > min quand les deux sont fixées). */
        val isCoherent: Boolean
            get() = (e2High == null || e2Low == null || e2High > e2Low) &&
                    (tHigh == null || tLow == null || tHigh > tLow)
    }

    data class Alert(
        val marker: String,     // "E2" | "T"
        val level: Level,
        val value: Double,      // valeur courante
        val limit: Double,      // seuil dépassé
        val unit: String,
    )

    /** Évalue une valeur contre ses bornes. Fonction pure (testable). */
    fun evaluate(value: Double, low: Double?, high: Double?): Pair<Level, Double>? = when {
        /**
         * HIGH is tested first, so incoherent bounds (low above high) still report HIGH for a
         * value above high. Comparisons are strict, so a value equal to a bound gives no alert.
         * Example: value 300, high 250 gives (HIGH, 250).
         */
        high != null && value > high -> Level.HIGH to high
        low  != null && value < low  -> Level.LOW  to low
        else -> null
    }

    /** Produit la liste des alertes actives pour les deux marqueurs. */
    fun evaluateAll(currentE2: Double, currentT: Double, thresholds: Thresholds): List<Alert> {
        // Each marker yields at most one alert, always E2 before T, which keeps the encodeState
        // string order stable.
        val out = mutableListOf<Alert>()
        evaluate(currentE2, thresholds.e2Low, thresholds.e2High)?.let { (lv, lim) ->
            out += Alert("E2", lv, currentE2, lim, "pg/mL")
        }
        evaluate(currentT, thresholds.tLow, thresholds.tHigh)?.let { (lv, lim) ->
            out += Alert("T", lv, currentT, lim, "ng/mL")
        }
        return out
    }

    /** Encode l'état d'alerte en chaîne (anti-répétition). Ex:"E2:HIGH;T:LOW". */
    fun encodeState(alerts: List<Alert>): String =
        alerts.joinToString(";") { "${it.marker}:${it.level}" }

    /** Décode l'état encodé en carte marqueur→niveau. */
    fun parseState(encoded: String?): Map<String, Level> =
        (encoded ?: "").split(";")
            .filter { it.contains(":") }
            .mapNotNull {
                // limit = 2 keeps everything after the first colon as the level name. Unknown
                // level names are dropped, and toMap keeps the last entry when a marker repeats.
                val p = it.split(":", limit = 2)
                val lv = Level.entries.find { l -> l.name == p.getOrNull(1) }
                if (p.size == 2 && lv != null) p[0] to lv else null
            }.toMap()

    /**
     * Faut-il (re)notifier ? Oui si l'état d'alerte a changé depuis la dernière
     * notification (changement de sévérité/marqueur). S'il n'y a aucune alerte,
     * rien à dire.
     */
    fun shouldNotify(current: Map<String, Level>, lastNotified: Map<String, Level>?): Boolean {
        // An empty current state never notifies, even when a previous alert has just cleared. With
        // a null lastNotified, any alert notifies. Map equality ignores entry order.
        if (current.isEmpty()) return false
        return current != lastNotified
    }
}
