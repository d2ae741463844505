/*
 * Carries DoseLog rows to and from the dose_logs table. The init block builds three statement
 * adapters that bind a log's six fields in the exact order of their SQL placeholders. The suspend
 * write methods run them through performSuspending as writes inside a transaction. getAll wraps
 * the shared row mapping in a Flow tied to dose_logs, while getAllOnce reads once without
 * ordering. Both go through readAll, so a new column must be added to every query, bind and the
 * row constructor together.
 */
package com.lantevik.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lantevik.data.model.DoseLog
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName"])
public class DoseLogDao_Impl(
  private val __db: RoomDatabase,
) : DoseLogDao {
  private val insertAdapter: EntityInsertAdapter<DoseLog>

  private val deleteAdapter: EntityDeleteOrUpdateAdapter<DoseLog>

  private val updateAdapter: EntityDeleteOrUpdateAdapter<DoseLog>

  init {
    // OR REPLACE: a row with the same id is overwritten. id 0 becomes NULL, so SQLite assigns one.
    this.insertAdapter = object : EntityInsertAdapter<DoseLog>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `dose_logs` (`id`,`treatmentId`,`timestamp`,`doseAmount`,`notes`,`esterType`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DoseLog) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.treatmentId)
        statement.bindLong(3, entity.timestamp)
        statement.bindDouble(4, entity.doseAmount)
        // Nullable fields bind SQL NULL explicitly, since bindText takes no null.
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpNotes)
        }
        val _tmpEsterType: String? = entity.esterType
        if (_tmpEsterType == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpEsterType)
        }
      }
    }
    // Deletes match on id alone: the other fields of the passed log are ignored, and an unknown id
    // deletes nothing without error.
    this.deleteAdapter = object : EntityDeleteOrUpdateAdapter<DoseLog>() {
      protected override fun createQuery(): String = "DELETE FROM `dose_logs` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DoseLog) {
        statement.bindLong(1, entity.id)
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<DoseLog>() {
      // OR ABORT: a constraint violation throws and undoes this statement only.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `dose_logs` SET `id` = ?,`treatmentId` = ?,`timestamp` = ?,`doseAmount` = ?,`notes` = ?,`esterType` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DoseLog) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.treatmentId)
        statement.bindLong(3, entity.timestamp)
        statement.bindDouble(4, entity.doseAmount)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpNotes)
        }
        val _tmpEsterType: String? = entity.esterType
        if (_tmpEsterType == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpEsterType)
        }
        // Index 7 is the WHERE id. With index 1 also the log's id, the row keeps its key, and an
        // id with no row updates nothing and raises no error.
        statement.bindLong(7, entity.id)
      }
    }
  }

  /**
   * Returns the row id of the written row, which for a zero id is the one SQLite assigned.
   */
  public override suspend fun insert(log: DoseLog): Long = performSuspending(__db, false,
      true) { _connection ->
    insertAdapter.insertAndReturnId(_connection, log)
  }

  public override suspend fun update(log: DoseLog): Unit = performSuspending(__db, false,
      true) { _connection ->
    updateAdapter.handle(_connection, log)
  }

  public override suspend fun delete(log: DoseLog): Unit = performSuspending(__db, false,
      true) { _connection ->
    deleteAdapter.handle(_connection, log)
  }

  /**
   * Newest first; re-emits whenever dose_logs changes.
   */
  public override fun getAll(): Flow<List<DoseLog>> {
    // Sorted in SQL, so every emission is already newest first.
    val _sql: String = "SELECT * FROM dose_logs ORDER BY timestamp DESC"
    // Runs the query again each time a write invalidates dose_logs and emits the fresh list; false
    // means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("dose_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No ORDER BY, so callers that need time order must sort the list themselves.
   */
  public override suspend fun getAllOnce(): List<DoseLog> {
    val _sql: String = "SELECT * FROM dose_logs"
    // Read-only and outside a transaction: a one-shot snapshot that does not follow later changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every dose log in one statement; a single step runs it, since DELETE returns no rows.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM dose_logs"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Column indexes are looked up by name once per query, so the column order of SELECT * does not
   * matter; a missing column throws.
   */
  private fun readAll(_stmt: SQLiteStatement): List<DoseLog> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTreatmentId: Int = getColumnIndexOrThrow(_stmt, "treatmentId")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfDoseAmount: Int = getColumnIndexOrThrow(_stmt, "doseAmount")
    val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
    val _columnIndexOfEsterType: Int = getColumnIndexOrThrow(_stmt, "esterType")
    val _result: MutableList<DoseLog> = mutableListOf()
    while (_stmt.step()) {
      // Only notes and esterType can be NULL; the other columns are read as non-null numbers.
      val _tmpNotes: String? =
          if (_stmt.isNull(_columnIndexOfNotes)) null else _stmt.getText(_columnIndexOfNotes)
      val _tmpEsterType: String? =
          if (_stmt.isNull(_columnIndexOfEsterType)) null else _stmt.getText(_columnIndexOfEsterType)
      _result.add(DoseLog(_stmt.getLong(_columnIndexOfId), _stmt.getLong(_columnIndexOfTreatmentId),
          _stmt.getLong(_columnIndexOfTimestamp), _stmt.getDouble(_columnIndexOfDoseAmount), _tmpNotes,
          _tmpEsterType))
    }
    return _result
  }

  public companion object {
    /**
     * Empty: every column is a plain integer, real or text, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
