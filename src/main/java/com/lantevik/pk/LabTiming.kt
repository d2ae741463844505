package com.lantevik.pk

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Recommande le moment du bilan sanguin de trough E2.
 *
 * Prérequis : traitement oestradiol, actif, profil ESE/TFS/WHS avec intervalle de
 * forecast renseigné.
 */
object LabTiming {

    /** Nombre de demi-vies terminales avant de considérer le régime stabilisé. */
    const val STABILIZATION_HALF_LIVES = 5

    /** Délai minimal (heures) entre maintenant et le trough recommandé. */
    const val MIN_HORIZON_HOURS = 6L

    /** Nombre maximal d'intervalles de dosage projetés. */
    const val MAX_FORECAST_INTERVALS = 12

    /** Tolérance de comparaison des quantités de dose. */
    private const val DOSE_EPS = 1e-6

    /** Tolérance sur l'écart entre deux doses consécutives par rapport à l'intervalle de forecast. */
    private val GAP_TOLERANCE_MS = TimeUnit.DAYS.toMillis(1)

    /** Statut du trough prédit par rapport à une plage cible. */
    enum class TroughTargetStatus { IN_TARGET, BELOW, ABOVE }

    /**
     * @param troughMs instant du trough recommandé pour le bilan
     * @param injectionMs instant de l'injection prévue qui suit ce trough
     * @param ester ester actif de la dernière dose
     * @param terminalHalfLifeDays demi-vie terminale du modèle (jours)
     * @param regimeStartMs début du régime courant (doses de même ester et même quantité,
     *        enchaînées à intervalle régulier)
     * @param stabilizedAtMs instant à partir duquel le régime est considéré stabilisé
     * @param wasAlreadyStabilized vrai si le régime était déjà stabilisé à l'instant de calcul
     * @param predictedE2 E2 prédit au trough, mis à l'échelle selon l'ester ; null si aucune
     *        échelle n'est connue pour l'ester
     */
    data class LabRecommendation(
        val troughMs: Long,
        val injectionMs: Long,
        val ester: String,
        val terminalHalfLifeDays: Double,
        val regimeStartMs: Long,
        val stabilizedAtMs: Long,
        val wasAlreadyStabilized: Boolean,
        val predictedE2: Double? = null
    )

    /**
     * Statut d'un trough prédit vs la plage [low..high]. Null si l'une des valeurs manque.
     */
    fun troughTargetStatus(predictedE2: Double?, low: Double?, high: Double?): TroughTargetStatus? =
        when {
            predictedE2 == null || low == null || high == null -> null
            predictedE2 < low -> TroughTargetStatus.BELOW
            predictedE2 > high -> TroughTargetStatus.ABOVE
            else -> TroughTargetStatus.IN_TARGET
        }

    /**
     * Recommande le prochain trough pour un bilan : premier trough entre deux doses prévues,
     * au moins [MIN_HORIZON_HOURS] après maintenant, postérieur au dernier bilan et au régime
     * stabilisé (>= [STABILIZATION_HALF_LIVES] demi-vies depuis le début du régime).
     * Null si aucun traitement n'est éligible ou si aucun trough ne convient.
     */
    fun nextBloodDrawRecommendation(
        treatments: List<Treatment>,
        doseLogs: List<DoseLog>,
        labs: List<LabResult>,
        nowMs: Long = System.currentTimeMillis(),
        scalePerEster: Map<String, Double>? = null
    ): LabRecommendation? {
        // Premier traitement E2 actif à profil disposant d'un intervalle de forecast.
        val carrier = treatments.firstOrNull {
            it.type == TreatmentType.ESTRADIOL && it.isActive && it.usesProfileModel &&
                (it.forecastIntervalDays ?: 0.0) > 0.0
        } ?: return null

        val terminalHalfLifeDays = when (carrier.pkModel) {
            "ESE" -> EstrannaiseModels.model(carrier.esterType)?.terminalHalfLifeDays
            "TFS" -> TransfemScienceModels.model(carrier.esterType)?.terminalHalfLifeDays
            "WHS" -> WhsahModels.model(carrier.esterType)?.terminalHalfLifeDays
            else -> null
        } ?: return null

        val myDoses = doseLogs.filter { it.treatmentId == carrier.id }
        if (myDoses.isEmpty()) return null

        // Cannot be null: the check above returns early when the carrier has no dose.
        val lastDose = myDoses.maxByOrNull { it.timestamp }!!
        val activeEster = PharmacokineticEngine.doseEster(carrier, lastDose)
        // Doses pooled from every treatment with the same ester and amount, so a regime carried
        // across treatments counts from its first dose. The list is never empty, because the
        // carrier's own last dose always matches.
        val regimeStartMs = regimeStartMs(
            carrier, pooledRegimeDoses(carrier, doseLogs, treatments)
        )

        // Example: a terminal half-life of 5 days gives 5 × 5 = 25 days, so 2_160_000_000 ms after
        // the regime start.
        val stabilizationMs = regimeStartMs +
            (STABILIZATION_HALF_LIVES * terminalHalfLifeDays * 24.0 * PharmacokineticEngine.HOUR_MS).toLong()

        // Example: a 5-day half-life with a 7-day interval gives ceil(25 / 7) + 1 = 5 intervals.
        // The result is held between 3 and 12.
        val intervals = maxOf(
            3L,
            ceil(STABILIZATION_HALF_LIVES * terminalHalfLifeDays / carrier.forecastIntervalDays!!).toLong() + 1
        ).coerceAtMost(MAX_FORECAST_INTERVALS.toLong())
        val horizonMs = nowMs + (intervals * carrier.forecastIntervalDays!! * 24.0 * PharmacokineticEngine.HOUR_MS).toLong()

        val simulatedDoses = PharmacokineticEngine.generateForecastDoses(
            treatment = carrier,
            existingDoses = doseLogs,
            endTimestamp = horizonMs,
            nowTimestamp = nowMs
        )
        // Required because the curve end below reads the last simulated dose, and last() throws on
        // an empty list.
        if (simulatedDoses.isEmpty()) return null

        // The curve covers all treatments, so each trough value is the combined E2, not the
        // carrier's share. It is unscaled: the ester scale applied below replaces scaleFactor.
        val curve = PharmacokineticEngine.computeCurve(
            treatments = treatments.map { it.copy(scaleFactor = 1.0) },
            doseLogs = doseLogs + simulatedDoses,
            startMs = nowMs,
            endMs = simulatedDoses.last().timestamp,
            stepMs = 3_600_000L,
            TConfig()
        )

        // With no lab, 0 lets every positive trough timestamp pass the check below.
        val lastLabMs = labs.maxOfOrNull { it.timestamp } ?: 0L
        val earliestTroughMs = nowMs + MIN_HORIZON_HOURS * 3_600_000L

        // Pour chaque dose prévue, le trough est le dernier point de la courbe avant elle.
        var previousDoseMs = nowMs
        // The first window runs from now to the first simulated dose. Each later window runs
        // between consecutive simulated doses, in list order.
        simulatedDoses.forEach { nextDose ->
            val trough = curve.lastOrNull {
                // Both bounds are strict, so a point falling exactly on a dose instant is never
                // taken as its trough.
                it.timestamp > previousDoseMs && it.timestamp < nextDose.timestamp
            }
            if (trough != null &&
                trough.timestamp >= earliestTroughMs &&
                trough.timestamp > lastLabMs &&
                trough.timestamp >= stabilizationMs
            ) {
                // This is judged at now, not at the trough, so it is false whenever stabilization
                // falls later than now.
                val alreadyStabilized = stabilizationMs <= nowMs
                // Trough mis à l'échelle selon l'ester actif, si une échelle est connue.
                val predicted = scalePerEster
                    ?.entries
                    ?.firstOrNull { it.key.equals(activeEster, ignoreCase = true) }
                    ?.let { trough.e2 * it.value }
                return LabRecommendation(
                    troughMs = trough.timestamp,
                    injectionMs = nextDose.timestamp,
                    ester = activeEster,
                    terminalHalfLifeDays = terminalHalfLifeDays,
                    regimeStartMs = regimeStartMs,
                    stabilizedAtMs = stabilizationMs,
                    wasAlreadyStabilized = alreadyStabilized,
                    predictedE2 = predicted
                )
            }
            // Advanced even when a window is rejected, so windows never overlap.
            previousDoseMs = nextDose.timestamp
        }
        // Reached when stabilization, the last lab or the 6-hour margin falls beyond the projected
        // horizon.
        return null
    }

    /**
     * Doses de tous les traitements ayant le même ester et la même quantité que la dernière
     * dose du traitement porteur, triées par date. Vide si le porteur n'a aucune dose.
     */
    internal fun pooledRegimeDoses(
        carrier: Treatment,
        allDoseLogs: List<DoseLog>,
        allTreatments: List<Treatment>
    ): List<DoseLog> {
        val myDoses = allDoseLogs.filter { it.treatmentId == carrier.id }
        val lastDose = myDoses.maxByOrNull { it.timestamp } ?: return emptyList()
        val activeEster = PharmacokineticEngine.doseEster(carrier, lastDose)
        val activeDoseAmount = lastDose.doseAmount
        val treatmentById = allTreatments.associateBy { it.id }
        return allDoseLogs
            .filter { dose ->
                val treatment = treatmentById[dose.treatmentId]
                // Doses whose treatment is absent from the list are dropped. Each dose's ester is
                // resolved with its own treatment.
                treatment != null &&
                    PharmacokineticEngine.doseEster(treatment, dose) == activeEster &&
                    abs(dose.doseAmount - activeDoseAmount) < DOSE_EPS
            }
            .sortedBy { it.timestamp }
    }

    /**
     * Début du régime : en remontant depuis la dernière dose, horodatage de la plus ancienne
     * dose de la chaîne de même ester et même quantité, espacées de l'intervalle de forecast
     * (± [GAP_TOLERANCE_MS]). Sans intervalle, dernière dose.
     */
    internal fun regimeStartMs(carrier: Treatment, doses: List<DoseLog>): Long {
        val sorted = doses.sortedBy { it.timestamp }
        // Throws on an empty list, so callers must pass at least one dose.
        var regimeStart = sorted.last().timestamp
        var i = sorted.size - 1
        var current = sorted.last()
        val intervalDays = carrier.forecastIntervalDays ?: return regimeStart
        // Example: 7 days gives 604_800_000 ms, so accepted gaps run from 6 to 8 days.
        val intervalMs = (24.0 * intervalDays * PharmacokineticEngine.HOUR_MS).toLong()
        val tolerance = GAP_TOLERANCE_MS
        while (i > 0) {
            val prev = sorted[i - 1]
            val gap = current.timestamp - prev.timestamp
            // Both esters are resolved through the carrier, even for doses pooled from other
            // treatments.
            val sameRegime = PharmacokineticEngine.doseEster(carrier, current) ==
                PharmacokineticEngine.doseEster(carrier, prev) &&
                abs(current.doseAmount - prev.doseAmount) < DOSE_EPS
            // A zero gap (two doses at the same instant) ends the chain, as does any change of
            // ester or amount.
            if (!sameRegime || gap <= 0L ||
                gap !in (intervalMs - tolerance)..(intervalMs + tolerance)
            ) break
            regimeStart = prev.timestamp
            current = prev
            i--
        }
        return regimeStart
    }

    /**
     * Vrai si un traitement E2 actif à profil n'a pas d'intervalle de forecast.
     */
    fun shouldSuggestPosology(treatments: List<Treatment>): Boolean {
        // This is the complement of the eligibility test in nextBloodDrawRecommendation: a null
        // interval counts as ≤ 0.
        return treatments.any {
            it.type == TreatmentType.ESTRADIOL && it.isActive && it.usesProfileModel &&
                (it.forecastIntervalDays ?: 0.0) <= 0.0
        }
    }
}
