/*
 * Declares the single Room database, file lantevik.db at schema version 3, over treatments, dose
 * logs and lab results; each DAO accessor serves one table, and AppContainer combines them into
 * the repository.
 */
package com.lantevik.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lantevik.data.dao.DoseLogDao
import com.lantevik.data.dao.LabResultDao
import com.lantevik.data.dao.TreatmentDao
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment

/**
 * No annotation processor runs: the schema lives in the hand-kept [AppDatabase_Impl], which Room
 * finds by name. The annotation only records it (Treatment has no @Entity; its table is
 * `treatments`).
 */
@Database(entities = [Treatment::class, DoseLog::class, LabResult::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun treatmentDao(): TreatmentDao
    abstract fun doseLogDao(): DoseLogDao
    abstract fun labResultDao(): LabResultDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /** One database per process, opened on first use. */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock, so two threads that both read null from the
                // volatile field do not build two databases; the application context keeps no
                // activity alive.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "lantevik.db")
                    .build().also { instance = it }
            }
    }
}
