package com.lantevik.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lantevik.pk.Alerts
import com.lantevik.pk.TConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Context.dataStore by preferencesDataStore(name = "settings")

/** Persisted user settings in DataStore. */
class AppSettings(private val context: Context) {

    /**
     * These key strings are the names stored on disk. Renaming one orphans the saved value, and
     * reads fall back to the defaults.
     */
    internal object Keys {
        val T_BASE = doublePreferencesKey("t_base")
        val T_FLOOR = doublePreferencesKey("t_floor")
        val T_K = doublePreferencesKey("t_k")
        val LANGUAGE = stringPreferencesKey("language")
        val AUTO_CALIBRATE = booleanPreferencesKey("auto_calibrate")
        val CHANGELOG_SEEN = stringPreferencesKey("changelog_seen_version")
        val ALERT_E2_HIGH = doublePreferencesKey("alert_e2_high")
        val ALERT_E2_LOW = doublePreferencesKey("alert_e2_low")
        val ALERT_T_HIGH = doublePreferencesKey("alert_t_high")
        val ALERT_T_LOW = doublePreferencesKey("alert_t_low")
        val ALERT_NOTIFIED_STATE = stringPreferencesKey("alert_notified_state")
        val CHART_TIMEZONE = stringPreferencesKey("chart_timezone")   // absent = device default
        val AUTO_BACKUP_ENABLED = booleanPreferencesKey("auto_backup_enabled")
        val AUTO_BACKUP_TREE_URI = stringPreferencesKey("auto_backup_tree_uri")
        val AUTO_BACKUP_KEEP = intPreferencesKey("auto_backup_keep")
        val AUTO_BACKUP_LAST_RESULT = stringPreferencesKey("auto_backup_last_result")
        val AUTO_BACKUP_LAST_AT = longPreferencesKey("auto_backup_last_at")
        val TROUGH_TARGET_LOW = doublePreferencesKey("trough_target_low")
        val TROUGH_TARGET_HIGH = doublePreferencesKey("trough_target_high")
    }

    /**
     * Each field falls back to TConfig's default on its own, so a store holding only some of the
     * three keys still yields a complete config.
     */
    val tConfig: Flow<TConfig> = TConfigFlow(context.dataStore.data)

    // "system" / absent = follow the device language; otherwise an explicit language code.
    val language: Flow<String> = LanguageFlow(context.dataStore.data)

    // Auto-calibration is off by default; opt in via Settings.
    val autoCalibrate: Flow<Boolean> =
        context.dataStore.data.map { p -> p[Keys.AUTO_CALIBRATE] ?: false }

    // Version the user last saw the changelog for; null until one is stored.
    val changelogSeenVersion: Flow<String?> = ChangelogSeenFlow(context.dataStore.data)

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

    /** Chart x-axis display timezone (IANA id, e.g. "UTC"). null = follow the device. */
    val chartTimezone: Flow<String?> = ChartTimezoneFlow(context.dataStore.data)

    suspend fun setChartTimezone(timezoneId: String?) {
        context.dataStore.edit { it.setChartTimezone(timezoneId) }
    }

    // Auto local backup: user-chosen folder via the Storage Access Framework.
    val autoBackupEnabled: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.AUTO_BACKUP_ENABLED] ?: false }

    suspend fun setAutoBackupEnabled(enabled: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_BACKUP_ENABLED] = enabled }
    }

    /** SAF tree URI as a string; null until the user picks a folder. */
    val autoBackupTreeUri: Flow<String?> = AutoBackupTreeUriFlow(context.dataStore.data)

    suspend fun setAutoBackupTreeUri(uri: String?) {
        context.dataStore.edit { it.setAutoBackupTreeUri(uri) }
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
        context.dataStore.edit { it.setAutoBackupLastRun(ok, atMs) }
    }

    // User's target E2 trough range; null unless both bounds are stored.
    val troughTarget: Flow<Pair<Double, Double>?> = TroughTargetFlow(context.dataStore.data)

    /**
     * The pair is stored as given; null clears it. Both bounds are written in one edit, so a
     * reader never pairs a new low with an old high.
     */
    suspend fun setTroughTarget(target: Pair<Double, Double>?) {
        context.dataStore.edit { it.setTroughTarget(target) }
    }
}
