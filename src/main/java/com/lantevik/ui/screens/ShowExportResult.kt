/*
 * Turns an export outcome into a message by setting the shared message state to the ok or fail
 * string.
 */
package com.lantevik.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lantevik.R

/**
 * Meldet den Ausgang eines Exports.
 */
fun showExportResult(context: Context, ok: Boolean, message: MutableState<String?>) {
    message.value =
        context.getString(if (ok) R.string.export_ok else R.string.export_fail)
}
