/*
 * Defines the concrete Room database for three tables: treatments, dose_logs and lab_results. It
 * creates those tables with their indices, and when asked it checks that the tables in an existing
 * file match the expected columns, foreign keys and indices. It also hands out one data access
 * object per table, each built on first use. Room gets the open delegate from createOpenDelegate
 * and calls its hooks as the file is created, migrated, validated and opened. The three table
 * names recur in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, so a table added or renamed must change in each of them.
 */
package com.lantevik.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.lantevik.data.dao.DoseLogDao
import com.lantevik.data.dao.DoseLogDao_Impl
import com.lantevik.data.dao.LabResultDao
import com.lantevik.data.dao.LabResultDao_Impl
import com.lantevik.data.dao.TreatmentDao
import com.lantevik.data.dao.TreatmentDao_Impl
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even with concurrent first calls one
   * TreatmentDao_Impl is built and then reused, always bound to this database.
   */
  private val _treatmentDao: Lazy<TreatmentDao> = lazy {
    TreatmentDao_Impl(this)
  }

  private val _doseLogDao: Lazy<DoseLogDao> = lazy {
    DoseLogDao_Impl(this)
  }

  private val _labResultDao: Lazy<LabResultDao> = lazy {
    LabResultDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The delegate reports schema version 3. The first hash string is the same value that
    // createAllTables writes into room_master_table, so the stored row and this delegate agree
    // only when the file was built from these definitions.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "9ded17dd47d72cd9cd3380c00ddad0b6", "4de7dc8893a58494527ce231fee35bbe") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted treatment. Only notes,
        // forecastIntervalDays, reminderHour, reminderMinute and calendarEventId may be null;
        // onValidateSchema expects exactly this nullability.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `treatments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `route` TEXT NOT NULL, `doseAmount` REAL NOT NULL, `doseUnit` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `notes` TEXT, `esterType` TEXT NOT NULL, `pkModel` TEXT NOT NULL, `absorptionHours` REAL NOT NULL, `eliminationHalfLifeHours` REAL NOT NULL, `bioavailabilityFraction` REAL NOT NULL, `scaleFactor` REAL NOT NULL, `forecastIntervalDays` REAL, `reminderHour` INTEGER, `reminderMinute` INTEGER, `reminderEnabled` INTEGER NOT NULL, `calendarEventId` INTEGER, `createdAt` INTEGER NOT NULL)")
        // ON DELETE CASCADE removes a treatment's dose logs when the treatment is deleted, but
        // only on connections where onOpen has enabled foreign keys. esterType is nullable here,
        // though it is NOT NULL in treatments.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dose_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `treatmentId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `doseAmount` REAL NOT NULL, `notes` TEXT, `esterType` TEXT, FOREIGN KEY(`treatmentId`) REFERENCES `treatments`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // This index serves lookups of a treatment's logs and lets the cascade find child rows
        // without scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dose_logs_treatmentId` ON `dose_logs` (`treatmentId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_dose_logs_timestamp` ON `dose_logs` (`timestamp`)")
        // lab_results has no foreign key, so its rows are not tied to any treatment and survive
        // treatment deletion.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lab_results` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `marker` TEXT NOT NULL, `value` REAL NOT NULL, `unit` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `notes` TEXT)")
        // The identity hash is kept in a single row; INSERT OR REPLACE overwrites it rather than
        // adding a second row when tables are created again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9ded17dd47d72cd9cd3380c00ddad0b6')")
      }

      // room_master_table is not dropped here; the next createAllTables replaces its row. With
      // foreign keys on, dropping treatments first also cascades deletes into dose_logs before
      // that table is dropped.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `treatments`")
        connection.execSQL("DROP TABLE IF EXISTS `dose_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `lab_results`")
      }

      // No rows are seeded when the file is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // None of these tables use full-text search, so this finds no such triggers to remove before
      // migrating.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected layout of each table, reads the live layout with TableInfo.read and
      // compares them, in the order treatments, dose_logs, lab_results. It returns at the first
      // mismatch with a message showing both layouts, so a later table is not checked once an
      // earlier one fails.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsTreatments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the column name, declared type, not-null flag, primary key position (1
        // only for id, 0 for all others) and default value (none here). They must match the CREATE
        // statement exactly; for example, a NOT NULL added to notes in SQL alone would fail this
        // check.
        _columnsTreatments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("route", TableInfo.Column("route", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("doseAmount", TableInfo.Column("doseAmount", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("doseUnit", TableInfo.Column("doseUnit", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("esterType", TableInfo.Column("esterType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("pkModel", TableInfo.Column("pkModel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("absorptionHours", TableInfo.Column("absorptionHours", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("eliminationHalfLifeHours",
            TableInfo.Column("eliminationHalfLifeHours", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("bioavailabilityFraction",
            TableInfo.Column("bioavailabilityFraction", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("scaleFactor", TableInfo.Column("scaleFactor", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("forecastIntervalDays", TableInfo.Column("forecastIntervalDays",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("reminderHour", TableInfo.Column("reminderHour", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("reminderMinute", TableInfo.Column("reminderMinute", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("reminderEnabled", TableInfo.Column("reminderEnabled", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("calendarEventId", TableInfo.Column("calendarEventId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTreatments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean treatments must have no foreign keys and no indices; an index added to
        // the live table without adding it here would fail validation.
        val _foreignKeysTreatments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTreatments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTreatments: TableInfo = TableInfo("treatments", _columnsTreatments,
            _foreignKeysTreatments, _indicesTreatments)
        val _existingTreatments: TableInfo = TableInfo.read(connection, "treatments")
        // TableInfo equality compares columns, foreign keys and indices, so any difference in
        // type, nullability or key layout returns an invalid result instead of opening the file.
        if (!_infoTreatments.equals(_existingTreatments)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |treatments(com.lantevik.data.model.Treatment).
              | Expected:
              |""".trimMargin() + _infoTreatments + """
              |
              | Found:
              |""".trimMargin() + _existingTreatments)
        }
        val _columnsDoseLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDoseLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("treatmentId", TableInfo.Column("treatmentId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("doseAmount", TableInfo.Column("doseAmount", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDoseLogs.put("esterType", TableInfo.Column("esterType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDoseLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns, matching the clause in the CREATE statement.
        _foreignKeysDoseLogs.add(TableInfo.ForeignKey("treatments", "CASCADE", "NO ACTION",
            listOf("treatmentId"), listOf("id")))
        val _indicesDoseLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        // false marks a non-unique index, so many logs may share one treatmentId or one timestamp;
        // ASC is the sort order of its single column.
        _indicesDoseLogs.add(TableInfo.Index("index_dose_logs_treatmentId", false,
            listOf("treatmentId"), listOf("ASC")))
        _indicesDoseLogs.add(TableInfo.Index("index_dose_logs_timestamp", false, listOf("timestamp"),
            listOf("ASC")))
        val _infoDoseLogs: TableInfo = TableInfo("dose_logs", _columnsDoseLogs,
            _foreignKeysDoseLogs, _indicesDoseLogs)
        val _existingDoseLogs: TableInfo = TableInfo.read(connection, "dose_logs")
        if (!_infoDoseLogs.equals(_existingDoseLogs)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |dose_logs(com.lantevik.data.model.DoseLog).
              | Expected:
              |""".trimMargin() + _infoDoseLogs + """
              |
              | Found:
              |""".trimMargin() + _existingDoseLogs)
        }
        val _columnsLabResults: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLabResults.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLabResults.put("marker", TableInfo.Column("marker", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLabResults.put("value", TableInfo.Column("value", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLabResults.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLabResults.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLabResults.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLabResults: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLabResults: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLabResults: TableInfo = TableInfo("lab_results", _columnsLabResults,
            _foreignKeysLabResults, _indicesLabResults)
        val _existingLabResults: TableInfo = TableInfo.read(connection, "lab_results")
        if (!_infoLabResults.equals(_existingLabResults)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |lab_results(com.lantevik.data.model.LabResult).
              | Expected:
              |""".trimMargin() + _infoLabResults + """
              |
              | Found:
              |""".trimMargin() + _existingLabResults)
        }
        // Reached only when all three tables match their expected layouts.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views exist, so both maps stay empty. Writes to the three listed tables
   * are what notify observers of DAO queries.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "treatments", "dose_logs",
        "lab_results")
  }

  public override fun clearAllTables() {
    // The true flag tells the base class that the schema has foreign keys, since dose_logs
    // references treatments.
    super.performClear(true, "treatments", "dose_logs", "lab_results")
  }

  /**
   * Maps each DAO interface to the type converter classes it reports, so the base class can tell
   * which converters each DAO needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TreatmentDao::class, TreatmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DoseLogDao::class, DoseLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LabResultDao::class, LabResultDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, and createAutoMigrations below likewise returns an empty
   * list, so no automatic migration steps come from this class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the one lazily built instance, so repeated calls share the same object.
   */
  public override fun treatmentDao(): TreatmentDao = _treatmentDao.value

  public override fun doseLogDao(): DoseLogDao = _doseLogDao.value

  public override fun labResultDao(): LabResultDao = _labResultDao.value
}
