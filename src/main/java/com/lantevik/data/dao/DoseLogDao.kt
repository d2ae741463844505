/*
 * Room access to the dose_logs table: getAll emits a newest-first list again after each table
 * change, getAllOnce reads one unordered snapshot, and the suspend writes must run inside a
 * coroutine.
 */
package com.lantevik.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lantevik.data.model.DoseLog
import kotlinx.coroutines.flow.Flow

@Dao
interface DoseLogDao {

    // ── Reads ────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM dose_logs ORDER BY timestamp DESC")
    fun getAll(): Flow<List<DoseLog>>

    // One-shot snapshot of all rows, for callers that don't observe a Flow.
    @Query("SELECT * FROM dose_logs")
    suspend fun getAllOnce(): List<DoseLog>

    // ── Writes ───────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: DoseLog): Long

    /**
     * Matches the row by primary key, so a log still at the default id 0 updates nothing.
     */
    @Update
    suspend fun update(log: DoseLog)

    @Delete
    suspend fun delete(log: DoseLog)

    @Query("DELETE FROM dose_logs")
    suspend fun deleteAll()
}
