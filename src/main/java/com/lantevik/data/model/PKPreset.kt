package com.lantevik.data.model

import androidx.annotation.StringRes

/**
 * A predefined, read-only Treatment configuration representing a known regimen.
 * NOT a Room entity.
 */
data class PKPreset(
    @StringRes val nameRes: Int,
    val type: TreatmentType,

    val route: AdministrationRoute,

    val esterType: String,

    // One of the [PKModels] identifiers.
    val pkModel: String,

    val absorptionHours: Float,
    val eliminationHalfLifeHours: Float,
    val bioavailabilityFraction: Float, // 0.0–1.0

    val defaultDoseUnit: String,
    val defaultDoseAmount: Double,
)
