/*
 * Room access to the lab_results table, in the same shape as the dose log DAO: getAll streams
 * results newest-first by timestamp, getAllOnce returns an unordered one-time list, and every
 * write suspends.
 */
package com.lantevik.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lantevik.data.model.LabResult
import kotlinx.coroutines.flow.Flow

@Dao
interface LabResultDao {

    // ── Reads ────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM lab_results ORDER BY timestamp DESC")
    fun getAll(): Flow<List<LabResult>>

    // One-shot snapshot of all rows, for callers that don't observe a Flow.
    @Query("SELECT * FROM lab_results")
    suspend fun getAllOnce(): List<LabResult>

    // ── Writes ───────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(result: LabResult): Long

    @Update
    suspend fun update(result: LabResult)

    @Delete
    suspend fun delete(result: LabResult)

    /**
     * Clears every lab result with no filter, so any collector of getAll then receives an empty
     * list.
     */
    @Query("DELETE FROM lab_results")
    suspend fun deleteAll()
}
