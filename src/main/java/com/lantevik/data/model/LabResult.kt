package com.lantevik.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A single lab/blood-work data point, stored separately from [DoseLog].
 */
@Entity(tableName = "lab_results")
data class LabResult(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val marker: String,
    val value: Double,

    val unit: String,

    // Epoch millis — sampling date/time, defaults to entry creation.
    val timestamp: Long = System.currentTimeMillis(),

    val notes: String? = null
)
