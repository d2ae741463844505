/*
 * Holds one treatment's dose, PK profile and reminder settings as an immutable record, with two
 * flags derived from route and ester.
 */
package com.lantevik.data.model

/**
 * By default there is no ester, the ESE model, 1.0 bioavailability and the reminder off; createdAt
 * is taken when the object is built.
 */
data class Treatment(
    val id: Long = 0,
    val name: String,
    val type: TreatmentType,
    val route: AdministrationRoute,
    val doseAmount: Double,
    val doseUnit: String,                     // "mg", "mg/day", etc.
    val isActive: Boolean = true,
    val notes: String? = null,
    // ── PK profile fields ─────────────────────────────────────────────────
    val esterType: String = "NONE",           // EV, EU, EC, EB, ECS, EEN, EUCS, PEP, or NONE
    val pkModel: String = "ESE",              // ESE, TFS, WHS
    val absorptionHours: Float = 4.0f,
    val eliminationHalfLifeHours: Float = 24.0f,
    val bioavailabilityFraction: Float = 1.0f,
    val scaleFactor: Double = 1.0,
    val forecastIntervalDays: Double? = null,
    // ── Reminder ──────────────────────────────────────────────────────────
    val reminderHour: Int? = null,
    val reminderMinute: Int? = null,
    val reminderEnabled: Boolean = false,
    val calendarEventId: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * True only for the IM and subcutaneous routes; it is recomputed on each read.
     */
    val isInjection: Boolean
        get() = route == AdministrationRoute.INJECTION_IM || route == AdministrationRoute.INJECTION_SUBCUT

    /**
     * Both conditions are needed: for example, INJECTION_IM with "NONE" gives false.
     */
    val usesProfileModel: Boolean
        get() = isInjection && esterType != "NONE"
}
