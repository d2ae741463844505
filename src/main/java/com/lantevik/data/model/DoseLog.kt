package com.lantevik.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A single recorded administration event.
 *
 * [esterType] records the ester used for this specific dose at log time; null when
 * none was recorded.
 *
 * [treatmentId] is indexed but not a foreign key, so deleting a [Treatment] does not
 * delete its logs.
 */
@Entity(
    tableName = "dose_logs",
    indices = [Index("treatmentId")]
)
/**
 * id 0 lets Room assign the key on insert; timestamp is set when the object is built, not when it
 * is saved.
 */
data class DoseLog(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val treatmentId: Long,

    // Epoch millis, defaults to log-creation time.
    val timestamp: Long = System.currentTimeMillis(),

    val doseAmount: Double,

    val notes: String? = null,

    val esterType: String? = null,
)
