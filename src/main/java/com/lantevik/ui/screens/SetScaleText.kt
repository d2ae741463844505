/*
 * Stores a number in a text state, rounded to two decimal places.
 */
package com.lantevik.ui.screens

import androidx.compose.runtime.MutableState
import java.util.Locale

internal fun setScaleText(d: Double, state: MutableState<String>) {
    // Locale.US keeps a dot separator, so 1.2345 becomes "1.23".
    state.value = "%.2f".format(Locale.US, d)
}
