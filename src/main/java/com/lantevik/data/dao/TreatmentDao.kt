package com.lantevik.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lantevik.data.model.Treatment
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for Treatment entities.
 *
 * List queries return [Flow] — Room emits a new list automatically any time
 * the underlying table changes.
 *
 * Suspend functions are used for writes (insert / update / delete) because they
 * must be called from a coroutine. Room runs them on a background thread.
 */
@Dao
interface TreatmentDao {

    // ── Reads ────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM treatments ORDER BY startDate DESC")
    fun getAllTreatments(): Flow<List<Treatment>>

    /**
     * Room stores Boolean as an INTEGER column, so active rows hold 1.
     */
    @Query("SELECT * FROM treatments WHERE isActive = 1 ORDER BY startDate DESC")
    fun getActiveTreatments(): Flow<List<Treatment>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM treatments WHERE id = :id")
    suspend fun getById(id: Long): Treatment?

    // One-shot snapshot of all rows, for callers that don't observe a Flow.
    @Query("SELECT * FROM treatments")
    suspend fun getAllOnce(): List<Treatment>

    // ── Writes ───────────────────────────────────────────────────────────────

    /**
     * Inserts a new treatment. If a row with the same id already exists it is
     * replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(treatment: Treatment): Long

    /**
     * Matches by primary key; an id not in the table changes nothing.
     */
    @Update
    suspend fun update(treatment: Treatment)

    /**
     * Logs with this treatmentId are kept, since dose_logs has no foreign key to treatments.
     */
    @Delete
    suspend fun delete(treatment: Treatment)

    /**
     * Leaves every dose log in place, now pointing at ids with no treatment.
     */
    @Query("DELETE FROM treatments")
    suspend fun deleteAll()
}
