package com.lantevik.ui.screens.settings

/**
 * Text of a stored value for an editable field: whole values drop the decimals (250.0 gives "250"),
 * others keep every digit (0.35 gives "0.35"), so saving the field unchanged stores the same value.
 */
internal fun formatDouble(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
