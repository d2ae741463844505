/*
 * Holds optional user preferences stored alongside a backup.
 */
package com.lantevik.data.backup

/**
 * Each field defaults to null, which marks a setting as absent rather than set.
 */
data class UserSettings(
    val language: String? = null,
    val autoCalibrate: Boolean? = null,
    val alertE2High: Double? = null,
    val alertE2Low: Double? = null,
    val alertTHigh: Double? = null,
    val alertTLow: Double? = null,
    val troughTargetLow: Double? = null,
    val troughTargetHigh: Double? = null
)
