/*
 * Holds one backup snapshot of treatments, dose logs, lab results, a TConfig and optional user
 * settings.
 */
package com.lantevik.data.backup

import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import com.lantevik.pk.TConfig

/**
 * Every field has a default, so any field can be left out; exportedAt is read from the clock when
 * the object is built.
 */
data class BackupData(
    val version: Int = 2,
    val exportedAt: Long = System.currentTimeMillis(),
    val treatments: List<Treatment> = emptyList(),
    val doseLogs: List<DoseLog> = emptyList(),
    val labResults: List<LabResult> = emptyList(),
    val tConfig: TConfig = TConfig(),
    val settings: UserSettings? = null
)
