/*
 * Carries LabResult rows to and from lab_results. Three adapters built in init bind six fields in
 * placeholder order, and writes run as transactional suspending calls. getAll is a Flow re-queried
 * after any change to lab_results, and getAllOnce is a single unordered read; readAll maps the
 * rows for both. Marker and unit are bound and read as non-null text, and only notes may be NULL.
 */
package com.lantevik.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lantevik.data.model.LabResult
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName"])
public class LabResultDao_Impl(
  private val __db: RoomDatabase,
) : LabResultDao {
  private val insertAdapter: EntityInsertAdapter<LabResult>

  private val deleteAdapter: EntityDeleteOrUpdateAdapter<LabResult>

  private val updateAdapter: EntityDeleteOrUpdateAdapter<LabResult>

  init {
    // OR REPLACE: a row with the same id is overwritten. id 0 becomes NULL, so SQLite assigns one.
    this.insertAdapter = object : EntityInsertAdapter<LabResult>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `lab_results` (`id`,`marker`,`value`,`unit`,`timestamp`,`notes`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LabResult) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.marker)
        statement.bindDouble(3, entity.value)
        statement.bindText(4, entity.unit)
        statement.bindLong(5, entity.timestamp)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNotes)
        }
      }
    }
    // Key-only delete: marker, value and the rest of the passed result are not compared.
    this.deleteAdapter = object : EntityDeleteOrUpdateAdapter<LabResult>() {
      protected override fun createQuery(): String = "DELETE FROM `lab_results` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LabResult) {
        statement.bindLong(1, entity.id)
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<LabResult>() {
      // OR ABORT: a constraint failure throws, and this statement's changes are undone.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `lab_results` SET `id` = ?,`marker` = ?,`value` = ?,`unit` = ?,`timestamp` = ?,`notes` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LabResult) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.marker)
        statement.bindDouble(3, entity.value)
        statement.bindText(4, entity.unit)
        statement.bindLong(5, entity.timestamp)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNotes)
        }
        // The WHERE id. Binding the same id at index 1 keeps the row's key unchanged, and a
        // missing row is a silent no-op.
        statement.bindLong(7, entity.id)
      }
    }
  }

  /**
   * Returns the written row's id, which is SQLite's own choice when the result's id was 0.
   */
  public override suspend fun insert(result: LabResult): Long = performSuspending(__db, false,
      true) { _connection ->
    insertAdapter.insertAndReturnId(_connection, result)
  }

  public override suspend fun update(result: LabResult): Unit = performSuspending(__db, false,
      true) { _connection ->
    updateAdapter.handle(_connection, result)
  }

  public override suspend fun delete(result: LabResult): Unit = performSuspending(__db, false,
      true) { _connection ->
    deleteAdapter.handle(_connection, result)
  }

  /**
   * Newest first; re-emits whenever lab_results changes.
   */
  public override fun getAll(): Flow<List<LabResult>> {
    // Newest first by timestamp; rows with equal timestamps come in no defined order.
    val _sql: String = "SELECT * FROM lab_results ORDER BY timestamp DESC"
    // Tied to lab_results only: each write there re-runs the query and emits a new list.
    return createFlow(__db, false, arrayOf("lab_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unordered one-time snapshot that does not react to later writes.
   */
  public override suspend fun getAllOnce(): List<LabResult> {
    val _sql: String = "SELECT * FROM lab_results"
    // Read-only, with no transaction.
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
   * Clears the whole table with a single step.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM lab_results"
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
   * Indexes are resolved by column name, and an absent column throws.
   */
  private fun readAll(_stmt: SQLiteStatement): List<LabResult> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfMarker: Int = getColumnIndexOrThrow(_stmt, "marker")
    val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
    val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
    val _result: MutableList<LabResult> = mutableListOf()
    while (_stmt.step()) {
      val _tmpNotes: String? =
          if (_stmt.isNull(_columnIndexOfNotes)) null else _stmt.getText(_columnIndexOfNotes)
      // Marker and unit are read with getText without a null check, matching their non-null
      // binding.
      _result.add(LabResult(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfMarker),
          _stmt.getDouble(_columnIndexOfValue), _stmt.getText(_columnIndexOfUnit),
          _stmt.getLong(_columnIndexOfTimestamp), _tmpNotes))
    }
    return _result
  }

  public companion object {
    /**
     * No type converters are needed: the values are integers, reals and text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
