/*
 * Stores Treatment records in the SQLite table treatments through Room. Three statement adapters,
 * built once in init, bind an entity's fields for insert, delete and update. Each read prepares a
 * SELECT, maps columns by name back into a Treatment, and closes the statement in a finally block.
 * Writes run through performSuspending in a transaction. Two methods return flows that createFlow
 * re-runs when treatments changes, while getById and getAllOnce read once. The private enum
 * helpers at the end turn TreatmentType and AdministrationRoute into their constant names and
 * back, so every stored row depends on those spellings.
 */
package com.lantevik.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The whole class suppresses warnings about the underscore-style local names and repeated
 * temporaries in the mapping blocks; this has no effect at run time.
 */
@Suppress(names = ["NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName"])
public class TreatmentDao_Impl(
  private val __db: RoomDatabase,
) : TreatmentDao {
  /**
   * Built once in init and reused by every insert call; it holds the INSERT text and the order in
   * which Treatment fields fill its 20 placeholders.
   */
  private val insertAdapter: EntityInsertAdapter<Treatment>

  /**
   * Deletes by id alone, so every other field of the passed Treatment is ignored and a stale copy
   * with the right id still removes the row.
   */
  private val deleteAdapter: EntityDeleteOrUpdateAdapter<Treatment>

  /**
   * Rewrites all 20 columns of the row whose id matches and binds 21 values, because id appears
   * both in SET and in WHERE.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<Treatment>

  /**
   * The adapters keep no state between calls, and each call passes in its own connection, so one
   * instance of each serves every write for the life of this object.
   */
  init {
    this.insertAdapter = object : EntityInsertAdapter<Treatment>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite chooses a fresh row id, which insert
      // then returns. A nonzero id, say 7, is stored as given. OR ABORT makes any constraint
      // violation fail the statement and throw.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `treatments` (`id`,`name`,`type`,`route`,`doseAmount`,`doseUnit`,`isActive`,`notes`,`esterType`,`pkModel`,`absorptionHours`,`eliminationHalfLifeHours`,`bioavailabilityFraction`,`scaleFactor`,`forecastIntervalDays`,`reminderHour`,`reminderMinute`,`reminderEnabled`,`calendarEventId`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and must follow the column list in createQuery exactly.
      // Adding or reordering a column means renumbering every later bind here and in the update
      // adapter. Nullable fields get bindNull, so the column holds SQL NULL rather than a sentinel
      // value.
      protected override fun bind(statement: SQLiteStatement, entity: Treatment) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        // Enums are stored as their constant name text, so TreatmentType.PROGESTOGEN becomes
        // "PROGESTOGEN", and reading back depends on that exact spelling.
        statement.bindText(3, __TreatmentType_enumToString(entity.type))
        statement.bindText(4, __AdministrationRoute_enumToString(entity.route))
        statement.bindDouble(5, entity.doseAmount)
        statement.bindText(6, entity.doseUnit)
        // Booleans are stored as integers, true as 1 and false as 0; getActiveTreatments filters
        // on isActive = 1, so it relies on this encoding.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // Copying the property into a local lets the null check smart-cast it for bindText; a null
        // note is written as SQL NULL.
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpNotes)
        }
        statement.bindText(9, entity.esterType)
        statement.bindText(10, entity.pkModel)
        // The three Float fields are widened to Double for binding. Widening is exact, so reading
        // back with toFloat restores the same Float; for example, 0.5f round-trips as 0.5f.
        statement.bindDouble(11, entity.absorptionHours.toDouble())
        statement.bindDouble(12, entity.eliminationHalfLifeHours.toDouble())
        statement.bindDouble(13, entity.bioavailabilityFraction.toDouble())
        statement.bindDouble(14, entity.scaleFactor)
        val _tmpForecastIntervalDays: Double? = entity.forecastIntervalDays
        if (_tmpForecastIntervalDays == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpForecastIntervalDays)
        }
        // Hour and minute are nullable on their own. Each is widened to Long or left NULL
        // separately, so a row can hold an hour with no minute.
        val _tmpReminderHour: Int? = entity.reminderHour
        if (_tmpReminderHour == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpReminderHour.toLong())
        }
        val _tmpReminderMinute: Int? = entity.reminderMinute
        if (_tmpReminderMinute == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpReminderMinute.toLong())
        }
        // reminderEnabled uses the same 1/0 encoding as isActive.
        val _tmp_1: Int = if (entity.reminderEnabled) 1 else 0
        statement.bindLong(18, _tmp_1.toLong())
        // calendarEventId is already a Long and is bound unchanged when present.
        val _tmpCalendarEventId: Long? = entity.calendarEventId
        if (_tmpCalendarEventId == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpCalendarEventId)
        }
        // createdAt is written here and copied again on every update, so changing it through
        // update also changes where the row sorts in all three list queries.
        statement.bindLong(20, entity.createdAt)
      }
    }
    this.deleteAdapter = object : EntityDeleteOrUpdateAdapter<Treatment>() {
      // If no row has the given id, this deletes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `treatments` WHERE `id` = ?"

      // There is only one placeholder, so entity.id is the only field read.
      protected override fun bind(statement: SQLiteStatement, entity: Treatment) {
        statement.bindLong(1, entity.id)
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<Treatment>() {
      // OR ABORT makes a constraint violation fail this statement and throw; an id that matches no
      // row just updates nothing.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `treatments` SET `id` = ?,`name` = ?,`type` = ?,`route` = ?,`doseAmount` = ?,`doseUnit` = ?,`isActive` = ?,`notes` = ?,`esterType` = ?,`pkModel` = ?,`absorptionHours` = ?,`eliminationHalfLifeHours` = ?,`bioavailabilityFraction` = ?,`scaleFactor` = ?,`forecastIntervalDays` = ?,`reminderHour` = ?,`reminderMinute` = ?,`reminderEnabled` = ?,`calendarEventId` = ?,`createdAt` = ? WHERE `id` = ?"

      // Indexes 1 to 20 mirror the insert binding exactly, so both blocks must change together
      // when a column is added or moved.
      protected override fun bind(statement: SQLiteStatement, entity: Treatment) {
        // Unlike insert, id is bound directly with no nullif, so an entity with id 0 targets a row
        // whose id is 0.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, __TreatmentType_enumToString(entity.type))
        statement.bindText(4, __AdministrationRoute_enumToString(entity.route))
        statement.bindDouble(5, entity.doseAmount)
        statement.bindText(6, entity.doseUnit)
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpNotes)
        }
        statement.bindText(9, entity.esterType)
        statement.bindText(10, entity.pkModel)
        statement.bindDouble(11, entity.absorptionHours.toDouble())
        statement.bindDouble(12, entity.eliminationHalfLifeHours.toDouble())
        statement.bindDouble(13, entity.bioavailabilityFraction.toDouble())
        statement.bindDouble(14, entity.scaleFactor)
        val _tmpForecastIntervalDays: Double? = entity.forecastIntervalDays
        if (_tmpForecastIntervalDays == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpForecastIntervalDays)
        }
        val _tmpReminderHour: Int? = entity.reminderHour
        if (_tmpReminderHour == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpReminderHour.toLong())
        }
        val _tmpReminderMinute: Int? = entity.reminderMinute
        if (_tmpReminderMinute == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpReminderMinute.toLong())
        }
        val _tmp_1: Int = if (entity.reminderEnabled) 1 else 0
        statement.bindLong(18, _tmp_1.toLong())
        val _tmpCalendarEventId: Long? = entity.calendarEventId
        if (_tmpCalendarEventId == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpCalendarEventId)
        }
        statement.bindLong(20, entity.createdAt)
        // Placeholder 21 fills WHERE `id` = ?. It reads the same entity.id as placeholder 1, so
        // SET id leaves the key unchanged and an update never moves a row to another id.
        statement.bindLong(21, entity.id)
      }
    }
  }

  /**
   * Runs writable (isReadOnly false) inside a transaction and returns the row id that SQLite
   * assigned or kept. Nothing here writes a generated id back into the passed Treatment, so
   * callers must take it from the return value.
   */
  public override suspend fun insert(treatment: Treatment): Long = performSuspending(__db, false,
      true) { _connection ->
    insertAdapter.insertAndReturnId(_connection, treatment)
  }

  /**
   * handle returns the number of deleted rows, but this method returns Unit, so callers cannot
   * tell whether a row was removed.
   */
  public override suspend fun delete(treatment: Treatment): Unit = performSuspending(__db, false,
      true) { _connection ->
    deleteAdapter.handle(_connection, treatment)
  }

  /**
   * As with delete, the affected-row count from handle is dropped, so updating an id that no row
   * has completes without error.
   */
  public override suspend fun update(treatment: Treatment): Unit = performSuspending(__db, false,
      true) { _connection ->
    updateAdapter.handle(_connection, treatment)
  }

  /**
   * Runs the query when the flow is collected and again whenever Room reports that treatments
   * changed, for example after insert, update, delete or deleteAll here. Each emission is a
   * freshly built list.
   */
  public override fun getActiveTreatments(): Flow<List<Treatment>> {
    // Only rows stored with isActive exactly 1 qualify. SQL leaves the order of rows with equal
    // createdAt unspecified.
    val _sql: String = "SELECT * FROM treatments WHERE isActive = 1 ORDER BY createdAt DESC"
    // The false argument means the query runs outside a transaction; arrayOf("treatments") names
    // the tables whose changes trigger a re-query.
    return createFlow(__db, false, arrayOf("treatments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally whether mapping succeeds or throws, for instance on
      // unknown enum text.
      try {
        // Column positions are looked up by name once per query rather than assumed from SELECT *;
        // a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRoute: Int = getColumnIndexOrThrow(_stmt, "route")
        val _columnIndexOfDoseAmount: Int = getColumnIndexOrThrow(_stmt, "doseAmount")
        val _columnIndexOfDoseUnit: Int = getColumnIndexOrThrow(_stmt, "doseUnit")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfEsterType: Int = getColumnIndexOrThrow(_stmt, "esterType")
        val _columnIndexOfPkModel: Int = getColumnIndexOrThrow(_stmt, "pkModel")
        val _columnIndexOfAbsorptionHours: Int = getColumnIndexOrThrow(_stmt, "absorptionHours")
        val _columnIndexOfEliminationHalfLifeHours: Int = getColumnIndexOrThrow(_stmt,
            "eliminationHalfLifeHours")
        val _columnIndexOfBioavailabilityFraction: Int = getColumnIndexOrThrow(_stmt,
            "bioavailabilityFraction")
        val _columnIndexOfScaleFactor: Int = getColumnIndexOrThrow(_stmt, "scaleFactor")
        val _columnIndexOfForecastIntervalDays: Int = getColumnIndexOrThrow(_stmt,
            "forecastIntervalDays")
        val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_stmt, "reminderHour")
        val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_stmt, "reminderMinute")
        val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_stmt, "reminderEnabled")
        val _columnIndexOfCalendarEventId: Int = getColumnIndexOrThrow(_stmt, "calendarEventId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Treatment> = mutableListOf()
        // step moves to the next row and returns false after the last, so an empty table yields an
        // empty list, never null.
        while (_stmt.step()) {
          val _item: Treatment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TreatmentType
          // Throws IllegalArgumentException for any text outside the four known names. That fails
          // the whole query, and the error reaches the flow's collector.
          _tmpType = __TreatmentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpRoute: AdministrationRoute
          _tmpRoute = __AdministrationRoute_stringToEnum(_stmt.getText(_columnIndexOfRoute))
          val _tmpDoseAmount: Double
          _tmpDoseAmount = _stmt.getDouble(_columnIndexOfDoseAmount)
          val _tmpDoseUnit: String
          _tmpDoseUnit = _stmt.getText(_columnIndexOfDoseUnit)
          val _tmpIsActive: Boolean
          val _tmp: Int
          // Any nonzero integer reads as true; the adapters in this class only ever write 0 or 1.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          // isNull is checked first, so a NULL column becomes Kotlin null instead of being passed
          // to getText.
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpEsterType: String
          _tmpEsterType = _stmt.getText(_columnIndexOfEsterType)
          val _tmpPkModel: String
          _tmpPkModel = _stmt.getText(_columnIndexOfPkModel)
          val _tmpAbsorptionHours: Float
          // Read as a double and narrowed to Float, which undoes the widening done when binding.
          _tmpAbsorptionHours = _stmt.getDouble(_columnIndexOfAbsorptionHours).toFloat()
          val _tmpEliminationHalfLifeHours: Float
          _tmpEliminationHalfLifeHours =
              _stmt.getDouble(_columnIndexOfEliminationHalfLifeHours).toFloat()
          val _tmpBioavailabilityFraction: Float
          _tmpBioavailabilityFraction =
              _stmt.getDouble(_columnIndexOfBioavailabilityFraction).toFloat()
          val _tmpScaleFactor: Double
          _tmpScaleFactor = _stmt.getDouble(_columnIndexOfScaleFactor)
          val _tmpForecastIntervalDays: Double?
          if (_stmt.isNull(_columnIndexOfForecastIntervalDays)) {
            _tmpForecastIntervalDays = null
          } else {
            _tmpForecastIntervalDays = _stmt.getDouble(_columnIndexOfForecastIntervalDays)
          }
          val _tmpReminderHour: Int?
          if (_stmt.isNull(_columnIndexOfReminderHour)) {
            _tmpReminderHour = null
          } else {
            // Narrowed from Long with toInt; the adapters here only store values that started as
            // Int, so the narrowing keeps them intact.
            _tmpReminderHour = _stmt.getLong(_columnIndexOfReminderHour).toInt()
          }
          val _tmpReminderMinute: Int?
          if (_stmt.isNull(_columnIndexOfReminderMinute)) {
            _tmpReminderMinute = null
          } else {
            _tmpReminderMinute = _stmt.getLong(_columnIndexOfReminderMinute).toInt()
          }
          val _tmpReminderEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReminderEnabled).toInt()
          _tmpReminderEnabled = _tmp_1 != 0
          val _tmpCalendarEventId: Long?
          if (_stmt.isNull(_columnIndexOfCalendarEventId)) {
            _tmpCalendarEventId = null
          } else {
            _tmpCalendarEventId = _stmt.getLong(_columnIndexOfCalendarEventId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Arguments are positional and must match the Treatment constructor's parameter order.
          // Swapping two same-typed values, such as the Float ones, would still compile but would
          // store each value in the wrong field.
          _item =
              Treatment(_tmpId,_tmpName,_tmpType,_tmpRoute,_tmpDoseAmount,_tmpDoseUnit,_tmpIsActive,_tmpNotes,_tmpEsterType,_tmpPkModel,_tmpAbsorptionHours,_tmpEliminationHalfLifeHours,_tmpBioavailabilityFraction,_tmpScaleFactor,_tmpForecastIntervalDays,_tmpReminderHour,_tmpReminderMinute,_tmpReminderEnabled,_tmpCalendarEventId,_tmpCreatedAt)
          _result.add(_item)
        }
        // The block's last expression is the list the flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as getActiveTreatments but without the isActive filter, so inactive
   * treatments are included, largest createdAt first.
   */
  public override fun getAllTreatments(): Flow<List<Treatment>> {
    val _sql: String = "SELECT * FROM treatments ORDER BY createdAt DESC"
    // Observes the same single table, so any write to treatments re-runs this query too.
    return createFlow(__db, false, arrayOf("treatments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRoute: Int = getColumnIndexOrThrow(_stmt, "route")
        val _columnIndexOfDoseAmount: Int = getColumnIndexOrThrow(_stmt, "doseAmount")
        val _columnIndexOfDoseUnit: Int = getColumnIndexOrThrow(_stmt, "doseUnit")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfEsterType: Int = getColumnIndexOrThrow(_stmt, "esterType")
        val _columnIndexOfPkModel: Int = getColumnIndexOrThrow(_stmt, "pkModel")
        val _columnIndexOfAbsorptionHours: Int = getColumnIndexOrThrow(_stmt, "absorptionHours")
        val _columnIndexOfEliminationHalfLifeHours: Int = getColumnIndexOrThrow(_stmt,
            "eliminationHalfLifeHours")
        val _columnIndexOfBioavailabilityFraction: Int = getColumnIndexOrThrow(_stmt,
            "bioavailabilityFraction")
        val _columnIndexOfScaleFactor: Int = getColumnIndexOrThrow(_stmt, "scaleFactor")
        val _columnIndexOfForecastIntervalDays: Int = getColumnIndexOrThrow(_stmt,
            "forecastIntervalDays")
        val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_stmt, "reminderHour")
        val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_stmt, "reminderMinute")
        val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_stmt, "reminderEnabled")
        val _columnIndexOfCalendarEventId: Int = getColumnIndexOrThrow(_stmt, "calendarEventId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Treatment> = mutableListOf()
        while (_stmt.step()) {
          val _item: Treatment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TreatmentType
          // Converts enums the same way and fails the same way on unknown text as the active
          // query.
          _tmpType = __TreatmentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpRoute: AdministrationRoute
          _tmpRoute = __AdministrationRoute_stringToEnum(_stmt.getText(_columnIndexOfRoute))
          val _tmpDoseAmount: Double
          _tmpDoseAmount = _stmt.getDouble(_columnIndexOfDoseAmount)
          val _tmpDoseUnit: String
          _tmpDoseUnit = _stmt.getText(_columnIndexOfDoseUnit)
          val _tmpIsActive: Boolean
          val _tmp: Int
          // Uses the same nonzero-is-true decoding as the other readers.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpEsterType: String
          _tmpEsterType = _stmt.getText(_columnIndexOfEsterType)
          val _tmpPkModel: String
          _tmpPkModel = _stmt.getText(_columnIndexOfPkModel)
          val _tmpAbsorptionHours: Float
          _tmpAbsorptionHours = _stmt.getDouble(_columnIndexOfAbsorptionHours).toFloat()
          val _tmpEliminationHalfLifeHours: Float
          _tmpEliminationHalfLifeHours =
              _stmt.getDouble(_columnIndexOfEliminationHalfLifeHours).toFloat()
          val _tmpBioavailabilityFraction: Float
          _tmpBioavailabilityFraction =
              _stmt.getDouble(_columnIndexOfBioavailabilityFraction).toFloat()
          val _tmpScaleFactor: Double
          _tmpScaleFactor = _stmt.getDouble(_columnIndexOfScaleFactor)
          val _tmpForecastIntervalDays: Double?
          if (_stmt.isNull(_columnIndexOfForecastIntervalDays)) {
            _tmpForecastIntervalDays = null
          } else {
            _tmpForecastIntervalDays = _stmt.getDouble(_columnIndexOfForecastIntervalDays)
          }
          val _tmpReminderHour: Int?
          if (_stmt.isNull(_columnIndexOfReminderHour)) {
            _tmpReminderHour = null
          } else {
            _tmpReminderHour = _stmt.getLong(_columnIndexOfReminderHour).toInt()
          }
          val _tmpReminderMinute: Int?
          if (_stmt.isNull(_columnIndexOfReminderMinute)) {
            _tmpReminderMinute = null
          } else {
            _tmpReminderMinute = _stmt.getLong(_columnIndexOfReminderMinute).toInt()
          }
          val _tmpReminderEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReminderEnabled).toInt()
          _tmpReminderEnabled = _tmp_1 != 0
          val _tmpCalendarEventId: Long?
          if (_stmt.isNull(_columnIndexOfCalendarEventId)) {
            _tmpCalendarEventId = null
          } else {
            _tmpCalendarEventId = _stmt.getLong(_columnIndexOfCalendarEventId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Builds one Treatment per row, with the same constructor argument order as every other
          // reader in this class.
          _item =
              Treatment(_tmpId,_tmpName,_tmpType,_tmpRoute,_tmpDoseAmount,_tmpDoseUnit,_tmpIsActive,_tmpNotes,_tmpEsterType,_tmpPkModel,_tmpAbsorptionHours,_tmpEliminationHalfLifeHours,_tmpBioavailabilityFraction,_tmpScaleFactor,_tmpForecastIntervalDays,_tmpReminderHour,_tmpReminderMinute,_tmpReminderEnabled,_tmpCalendarEventId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads at most one row by id in a single call and does not observe later changes.
   */
  public override suspend fun getById(id: Long): Treatment? {
    val _sql: String = "SELECT * FROM treatments WHERE id = ?"
    // true marks the work read-only and false skips the transaction, the reverse of the write
    // methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding starts at index 1, the single ? in WHERE id = ?.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRoute: Int = getColumnIndexOrThrow(_stmt, "route")
        val _columnIndexOfDoseAmount: Int = getColumnIndexOrThrow(_stmt, "doseAmount")
        val _columnIndexOfDoseUnit: Int = getColumnIndexOrThrow(_stmt, "doseUnit")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfEsterType: Int = getColumnIndexOrThrow(_stmt, "esterType")
        val _columnIndexOfPkModel: Int = getColumnIndexOrThrow(_stmt, "pkModel")
        val _columnIndexOfAbsorptionHours: Int = getColumnIndexOrThrow(_stmt, "absorptionHours")
        val _columnIndexOfEliminationHalfLifeHours: Int = getColumnIndexOrThrow(_stmt,
            "eliminationHalfLifeHours")
        val _columnIndexOfBioavailabilityFraction: Int = getColumnIndexOrThrow(_stmt,
            "bioavailabilityFraction")
        val _columnIndexOfScaleFactor: Int = getColumnIndexOrThrow(_stmt, "scaleFactor")
        val _columnIndexOfForecastIntervalDays: Int = getColumnIndexOrThrow(_stmt,
            "forecastIntervalDays")
        val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_stmt, "reminderHour")
        val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_stmt, "reminderMinute")
        val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_stmt, "reminderEnabled")
        val _columnIndexOfCalendarEventId: Int = getColumnIndexOrThrow(_stmt, "calendarEventId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Only one step is taken, so only the first matching row is mapped; if none matches, step
        // returns false and the method returns null instead of throwing.
        val _result: Treatment?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TreatmentType
          // Unknown type text throws here rather than returning null, so a corrupt row is distinct
          // from a missing one.
          _tmpType = __TreatmentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpRoute: AdministrationRoute
          _tmpRoute = __AdministrationRoute_stringToEnum(_stmt.getText(_columnIndexOfRoute))
          val _tmpDoseAmount: Double
          _tmpDoseAmount = _stmt.getDouble(_columnIndexOfDoseAmount)
          val _tmpDoseUnit: String
          _tmpDoseUnit = _stmt.getText(_columnIndexOfDoseUnit)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpEsterType: String
          _tmpEsterType = _stmt.getText(_columnIndexOfEsterType)
          val _tmpPkModel: String
          _tmpPkModel = _stmt.getText(_columnIndexOfPkModel)
          val _tmpAbsorptionHours: Float
          _tmpAbsorptionHours = _stmt.getDouble(_columnIndexOfAbsorptionHours).toFloat()
          val _tmpEliminationHalfLifeHours: Float
          _tmpEliminationHalfLifeHours =
              _stmt.getDouble(_columnIndexOfEliminationHalfLifeHours).toFloat()
          val _tmpBioavailabilityFraction: Float
          _tmpBioavailabilityFraction =
              _stmt.getDouble(_columnIndexOfBioavailabilityFraction).toFloat()
          val _tmpScaleFactor: Double
          _tmpScaleFactor = _stmt.getDouble(_columnIndexOfScaleFactor)
          val _tmpForecastIntervalDays: Double?
          if (_stmt.isNull(_columnIndexOfForecastIntervalDays)) {
            _tmpForecastIntervalDays = null
          } else {
            _tmpForecastIntervalDays = _stmt.getDouble(_columnIndexOfForecastIntervalDays)
          }
          val _tmpReminderHour: Int?
          if (_stmt.isNull(_columnIndexOfReminderHour)) {
            _tmpReminderHour = null
          } else {
            _tmpReminderHour = _stmt.getLong(_columnIndexOfReminderHour).toInt()
          }
          val _tmpReminderMinute: Int?
          if (_stmt.isNull(_columnIndexOfReminderMinute)) {
            _tmpReminderMinute = null
          } else {
            _tmpReminderMinute = _stmt.getLong(_columnIndexOfReminderMinute).toInt()
          }
          val _tmpReminderEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReminderEnabled).toInt()
          _tmpReminderEnabled = _tmp_1 != 0
          val _tmpCalendarEventId: Long?
          if (_stmt.isNull(_columnIndexOfCalendarEventId)) {
            _tmpCalendarEventId = null
          } else {
            _tmpCalendarEventId = _stmt.getLong(_columnIndexOfCalendarEventId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              Treatment(_tmpId,_tmpName,_tmpType,_tmpRoute,_tmpDoseAmount,_tmpDoseUnit,_tmpIsActive,_tmpNotes,_tmpEsterType,_tmpPkModel,_tmpAbsorptionHours,_tmpEliminationHalfLifeHours,_tmpBioavailabilityFraction,_tmpScaleFactor,_tmpForecastIntervalDays,_tmpReminderHour,_tmpReminderMinute,_tmpReminderEnabled,_tmpCalendarEventId,_tmpCreatedAt)
        } else {
          // No row for the id gives null, which callers must handle.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes a snapshot of every treatment, ordered like getAllTreatments. Unlike that flow, it
   * returns once and does not re-run when the table changes.
   */
  public override suspend fun getAllOnce(): List<Treatment> {
    val _sql: String = "SELECT * FROM treatments ORDER BY createdAt DESC"
    // Read-only with no transaction, like getById.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRoute: Int = getColumnIndexOrThrow(_stmt, "route")
        val _columnIndexOfDoseAmount: Int = getColumnIndexOrThrow(_stmt, "doseAmount")
        val _columnIndexOfDoseUnit: Int = getColumnIndexOrThrow(_stmt, "doseUnit")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfEsterType: Int = getColumnIndexOrThrow(_stmt, "esterType")
        val _columnIndexOfPkModel: Int = getColumnIndexOrThrow(_stmt, "pkModel")
        val _columnIndexOfAbsorptionHours: Int = getColumnIndexOrThrow(_stmt, "absorptionHours")
        val _columnIndexOfEliminationHalfLifeHours: Int = getColumnIndexOrThrow(_stmt,
            "eliminationHalfLifeHours")
        val _columnIndexOfBioavailabilityFraction: Int = getColumnIndexOrThrow(_stmt,
            "bioavailabilityFraction")
        val _columnIndexOfScaleFactor: Int = getColumnIndexOrThrow(_stmt, "scaleFactor")
        val _columnIndexOfForecastIntervalDays: Int = getColumnIndexOrThrow(_stmt,
            "forecastIntervalDays")
        val _columnIndexOfReminderHour: Int = getColumnIndexOrThrow(_stmt, "reminderHour")
        val _columnIndexOfReminderMinute: Int = getColumnIndexOrThrow(_stmt, "reminderMinute")
        val _columnIndexOfReminderEnabled: Int = getColumnIndexOrThrow(_stmt, "reminderEnabled")
        val _columnIndexOfCalendarEventId: Int = getColumnIndexOrThrow(_stmt, "calendarEventId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Treatment> = mutableListOf()
        // Rows are appended in query order, so the list keeps the createdAt DESC ordering.
        while (_stmt.step()) {
          val _item: Treatment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TreatmentType
          _tmpType = __TreatmentType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpRoute: AdministrationRoute
          _tmpRoute = __AdministrationRoute_stringToEnum(_stmt.getText(_columnIndexOfRoute))
          val _tmpDoseAmount: Double
          _tmpDoseAmount = _stmt.getDouble(_columnIndexOfDoseAmount)
          val _tmpDoseUnit: String
          _tmpDoseUnit = _stmt.getText(_columnIndexOfDoseUnit)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpEsterType: String
          _tmpEsterType = _stmt.getText(_columnIndexOfEsterType)
          val _tmpPkModel: String
          _tmpPkModel = _stmt.getText(_columnIndexOfPkModel)
          val _tmpAbsorptionHours: Float
          _tmpAbsorptionHours = _stmt.getDouble(_columnIndexOfAbsorptionHours).toFloat()
          val _tmpEliminationHalfLifeHours: Float
          _tmpEliminationHalfLifeHours =
              _stmt.getDouble(_columnIndexOfEliminationHalfLifeHours).toFloat()
          val _tmpBioavailabilityFraction: Float
          _tmpBioavailabilityFraction =
              _stmt.getDouble(_columnIndexOfBioavailabilityFraction).toFloat()
          val _tmpScaleFactor: Double
          _tmpScaleFactor = _stmt.getDouble(_columnIndexOfScaleFactor)
          val _tmpForecastIntervalDays: Double?
          if (_stmt.isNull(_columnIndexOfForecastIntervalDays)) {
            _tmpForecastIntervalDays = null
          } else {
            _tmpForecastIntervalDays = _stmt.getDouble(_columnIndexOfForecastIntervalDays)
          }
          val _tmpReminderHour: Int?
          if (_stmt.isNull(_columnIndexOfReminderHour)) {
            _tmpReminderHour = null
          } else {
            _tmpReminderHour = _stmt.getLong(_columnIndexOfReminderHour).toInt()
          }
          val _tmpReminderMinute: Int?
          if (_stmt.isNull(_columnIndexOfReminderMinute)) {
            _tmpReminderMinute = null
          } else {
            _tmpReminderMinute = _stmt.getLong(_columnIndexOfReminderMinute).toInt()
          }
          val _tmpReminderEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReminderEnabled).toInt()
          _tmpReminderEnabled = _tmp_1 != 0
          val _tmpCalendarEventId: Long?
          if (_stmt.isNull(_columnIndexOfCalendarEventId)) {
            _tmpCalendarEventId = null
          } else {
            _tmpCalendarEventId = _stmt.getLong(_columnIndexOfCalendarEventId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              Treatment(_tmpId,_tmpName,_tmpType,_tmpRoute,_tmpDoseAmount,_tmpDoseUnit,_tmpIsActive,_tmpNotes,_tmpEsterType,_tmpPkModel,_tmpAbsorptionHours,_tmpEliminationHalfLifeHours,_tmpBioavailabilityFraction,_tmpScaleFactor,_tmpForecastIntervalDays,_tmpReminderHour,_tmpReminderMinute,_tmpReminderEnabled,_tmpCalendarEventId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of treatments in one writable transaction, since there is no WHERE clause.
   * Flows from the two observing methods are then re-queried and find no rows unless new ones are
   * written.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM treatments"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // DELETE produces no result rows, so one step runs it to completion, and its return value
        // is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The when over the four constants is exhaustive, so a new TreatmentType constant stops this
   * compiling until a branch is added; the reverse mapping below must gain the same text.
   */
  private fun __TreatmentType_enumToString(_value: TreatmentType): String = when (_value) {
    TreatmentType.ESTRADIOL -> "ESTRADIOL"
    TreatmentType.ANTI_ANDROGEN -> "ANTI_ANDROGEN"
    TreatmentType.PROGESTOGEN -> "PROGESTOGEN"
    TreatmentType.OTHER -> "OTHER"
  }

  /**
   * This covers all six routes; a renamed constant must keep its old text here, or rows already
   * stored will no longer read back.
   */
  private fun __AdministrationRoute_enumToString(_value: AdministrationRoute): String = when (_value)
      {
    AdministrationRoute.ORAL -> "ORAL"
    AdministrationRoute.TRANSDERMAL_GEL -> "TRANSDERMAL_GEL"
    AdministrationRoute.TRANSDERMAL_PATCH -> "TRANSDERMAL_PATCH"
    AdministrationRoute.INJECTION_IM -> "INJECTION_IM"
    AdministrationRoute.INJECTION_SUBCUT -> "INJECTION_SUBCUT"
    AdministrationRoute.OTHER -> "OTHER"
  }

  /**
   * Reverse of the TreatmentType mapping. Matching is exact and case-sensitive, so "estradiol" in
   * lower case throws rather than mapping to ESTRADIOL.
   */
  private fun __TreatmentType_stringToEnum(_value: String): TreatmentType = when (_value) {
    "ESTRADIOL" -> TreatmentType.ESTRADIOL
    "ANTI_ANDROGEN" -> TreatmentType.ANTI_ANDROGEN
    "PROGESTOGEN" -> TreatmentType.PROGESTOGEN
    "OTHER" -> TreatmentType.OTHER
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * The six known texts map back to routes; anything else throws and fails the enclosing query or
   * flow.
   */
  private fun __AdministrationRoute_stringToEnum(_value: String): AdministrationRoute = when (_value) {
    "ORAL" -> AdministrationRoute.ORAL
    "TRANSDERMAL_GEL" -> AdministrationRoute.TRANSDERMAL_GEL
    "TRANSDERMAL_PATCH" -> AdministrationRoute.TRANSDERMAL_PATCH
    "INJECTION_IM" -> AdministrationRoute.INJECTION_IM
    "INJECTION_SUBCUT" -> AdministrationRoute.INJECTION_SUBCUT
    "OTHER" -> AdministrationRoute.OTHER
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * An empty list here means this DAO needs no type converter classes, since the private functions
   * above handle the enums.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
