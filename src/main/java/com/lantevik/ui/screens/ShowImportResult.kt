/*
 * Turns an import result into the user message: a null result gives the failure string, and
 * otherwise the success string is filled with the numbers of imported treatments, dose logs and
 * lab results.
 */
package com.lantevik.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lantevik.R
import com.lantevik.data.backup.BackupManager

/**
 * Übernimmt das Ergebnis eines Imports in eine Nutzer-Meldung.
 */
fun showImportResult(
    result: BackupManager.ImportResult?,
    context: Context,
    message: MutableState<String?>,
) {
    message.value =
        if (result != null) {
            context.getString(
                R.string.import_ok,
                result.treatments, result.doseLogs, result.labResults,
            )
        } else {
            context.getString(R.string.import_fail)
        }
}
