package com.lantevik.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanKey
import androidx.datastore.preferences.core.doubleKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intKey
import androidx.datastore.preferences.core.longKey
import androidx.datastore.preferences.core.stringKey
import com.lantevik.pk.Alerts
import com.lantevik.pk.TConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Persisted user settings in DataStore. */
class AppSettings(private val context: Context) {

    /**
     * These key strings are the names stored on disk. Renaming one orphans the saved value, and
     * reads fall back to the defaults.
     */
    private object Keys {
        val T_BASE = doubleKey("t_base")
        val T_FLOOR = doubleKey("t_floor")
        val T_K = doubleKey("t_k")
        val LANGUAGE = stringKey("language")
        val AUTO_CALIBRATE = booleanKey("auto_calibrate")
        val CHANGELOG_SEEN = stringKey("changelog_seen_version")
        val ALERT_E2_HIGH = doubleKey("alert_e2_high")
        val ALERT_E2_LOW = doubleKey("alert_e2_low")
        val ALERT_T_HIGH = doubleKey("alert_t_high")
        val ALERT_T_LOW = doubleKey("alert_t_low")
        val ALERT_NOTIFIED_STATE = stringKey("alert_notified_state")
        val CHART_TIMEZONE = stringKey("chart_timezone")   // "" = device default
        val AUTO_BACKUP_ENABLED = booleanKey("auto_backup_enabled")
        val AUTO_BACKUP_TREE_URI = stringKey("auto_backup_tree_uri")
        val AUTO_BACKUP_KEEP = intKey("auto_backup_keep")
        val AUTO_BACKUP_LAST_RESULT = stringKey("auto_backup_last_result")
        val AUTO_BACKUP_LAST_AT = longKey("auto_backup_last_at")
        val TROUGH_TARGET_LOW = doubleKey("trough_target_low")
        val TROUGH_TARGET_HIGH = doubleKey("trough_target_high")
    }

    /**
     * Each field falls back to TConfig.DEFAULT on its own, so a store holding only some of the
     * three keys still yields a complete config.
     */
    val tConfig: Flow<TConfig> = context.dataStore.data.map { p ->
        TConfig(
            base = p[Keys.T_BASE] ?: TConfig.DEFAULT.base,
            floor = p[Keys.T_FLOOR] ?: TConfig.DEFAULT.floor,
            k = p[Keys.T_K] ?: TConfig.DEFAULT.k,
        )
    }

    // "" / absent = follow the device language; otherwise an explicit language code.
    val language: Flow<String> = context.dataStore.data.map { p -> p[Keys.LANGUAGE].orEmpty() }

    // Auto-calibration is off by default; opt in via Settings.
    val autoCalibrate: Flow<Boolean> =
        context.dataStore.data.map { p -> p[Keys.AUTO_CALIBRATE] ?: false }

    // Version the user last saw the changelog for.
    val changelogSeenVersion: Flow<String> =
        context.dataStore.data.map { p -> p[Keys.CHANGELOG_SEEN].orEmpty() }

    /**
     * Written together in one edit, so collectors of tConfig never see base, floor and k from
     * different saves.
     */
    suspend fun setTConfig(config: TConfig) {
        context.dataStore.edit {
            it[Keys.T_BASE] = config.base
            it[Keys.T_FLOOR] = config.floor
            it[Keys.T_K] = config.k
        }
    }

    suspend fun setLanguage(code: String) {
        context.dataStore.edit { it[Keys.LANGUAGE] = code }
    }

    suspend fun setAutoCalibrate(enabled: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_CALIBRATE] = enabled }
    }

    suspend fun setChangelogSeenVersion(version: String) {
        context.dataStore.edit { it[Keys.CHANGELOG_SEEN] = version }
    }

    // User-configurable alert thresholds (all optional; null = off). Empty by default.
    val alertThresholds: Flow<Alerts.Thresholds> = context.dataStore.data.map { p ->
        Alerts.Thresholds(
            e2High = p[Keys.ALERT_E2_HIGH],
            e2Low = p[Keys.ALERT_E2_LOW],
            tHigh = p[Keys.ALERT_T_HIGH],
            tLow = p[Keys.ALERT_T_LOW],
        )
    }

    /**
     * Each null threshold removes its key instead of storing a sentinel, so alertThresholds reads
     * it back as null (off). All four keys change in one edit, so readers never see a mix of old
     * and new thresholds.
     */
    suspend fun setAlertThresholds(t: Alerts.Thresholds) {
        context.dataStore.edit {
            if (t.e2High != null) it[Keys.ALERT_E2_HIGH] = t.e2High else it.remove(Keys.ALERT_E2_HIGH)
            if (t.e2Low != null) it[Keys.ALERT_E2_LOW] = t.e2Low else it.remove(Keys.ALERT_E2_LOW)
            if (t.tHigh != null) it[Keys.ALERT_T_HIGH] = t.tHigh else it.remove(Keys.ALERT_T_HIGH)
            if (t.tLow != null) it[Keys.ALERT_T_LOW] = t.tLow else it.remove(Keys.ALERT_T_LOW)
        }
    }

    // Which crossing we last notified for ("" = in-range).
    val alertNotifiedState: Flow<String> =
        context.dataStore.data.map { p -> p[Keys.ALERT_NOTIFIED_STATE].orEmpty() }

    /**
     * An empty string removes the key rather than storing "". Absent already reads back as "", so
     * the stored data stays the same either way.
     */
    suspend fun setAlertNotifiedState(encoded: String) {
        context.dataStore.edit {
            if (encoded.isEmpty()) it.remove(Keys.ALERT_NOTIFIED_STATE)
            else it[Keys.ALERT_NOTIFIED_STATE] = encoded
        }
    }

    /** Chart x-axis display timezone (IANA id, e.g. "UTC"). "" = follow the device. */
    val chartTimezone: Flow<String> =
        context.dataStore.data.map { p -> p[Keys.CHART_TIMEZONE].orEmpty() }

    suspend fun setChartTimezone(timezoneId: String) {
        context.dataStore.edit { it[Keys.CHART_TIMEZONE] = timezoneId }
    }

    // Auto local backup: user-chosen folder via the Storage Access Framework.
    val autoBackupEnabled: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.AUTO_BACKUP_ENABLED] ?: false }

    suspend fun setAutoBackupEnabled(enabled: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_BACKUP_ENABLED] = enabled }
    }

    /** SAF tree URI as a string; "" until the user picks a folder. */
    val autoBackupTreeUri: Flow<String> =
        context.dataStore.data.map { it[Keys.AUTO_BACKUP_TREE_URI].orEmpty() }

    suspend fun setAutoBackupTreeUri(uri: String) {
        context.dataStore.edit { it[Keys.AUTO_BACKUP_TREE_URI] = uri }
    }

    /** How many auto-backup snapshots to keep in the folder. */
    val autoBackupKeep: Flow<Int> = context.dataStore.data.map {
        (it[Keys.AUTO_BACKUP_KEEP] ?: AutoBackup.DEFAULT_KEEP).coerceIn(AutoBackup.MIN_KEEP, AutoBackup.MAX_KEEP)
    }

    /**
     * Clamped here and again when read, so a value stored under an older MIN_KEEP or MAX_KEEP
     * still comes back inside the current range.
     */
    suspend fun setAutoBackupKeep(keep: Int) {
        context.dataStore.edit { it[Keys.AUTO_BACKUP_KEEP] = keep.coerceIn(AutoBackup.MIN_KEEP, AutoBackup.MAX_KEEP) }
    }

    // Last auto-backup outcome.
    val autoBackupLastRun: Flow<Pair<String, Long>> = context.dataStore.data.map {
        (it[Keys.AUTO_BACKUP_LAST_RESULT].orEmpty()) to (it[Keys.AUTO_BACKUP_LAST_AT] ?: 0L)
    }

    /**
     * Result and timestamp share one edit, so the reported outcome always matches its time. Before
     * the first run, autoBackupLastRun yields ("", 0L).
     */
    suspend fun setAutoBackupLastRun(ok: Boolean, atMs: Long) {
        context.dataStore.edit {
            it[Keys.AUTO_BACKUP_LAST_RESULT] = if (ok) "OK" else "ERROR"
            it[Keys.AUTO_BACKUP_LAST_AT] = atMs
        }
    }

    // User's target serum-T trough range; normalized on read.
    val troughTarget: Flow<Pair<Double, Double>> = context.dataStore.data.map { p ->
        normalizeTarget(
            p[Keys.TROUGH_TARGET_LOW] ?: DEFAULT_TROUGH_TARGET.first,
            p[Keys.TROUGH_TARGET_HIGH] ?: DEFAULT_TROUGH_TARGET.second,
        )
    }

    /**
     * The pair is stored as given; troughTarget applies normalizeTarget only when reading. Both
     * bounds are written in one edit, so a reader never pairs a new low with an old high.
     */
    suspend fun setTroughTarget(target: Pair<Double, Double>) {
        context.dataStore.edit {
            it[Keys.TROUGH_TARGET_LOW] = target.first
            it[Keys.TROUGH_TARGET_HIGH] = target.second
        }
    }
}
