/*
 * Three constants: the default of 7 lies between the bounds 1 and 30.
 */
package com.lantevik.settings

/** Bounds and default of the number of auto-backup files kept in the folder. */
object AutoBackup {
    const val DEFAULT_KEEP = 7
    const val MIN_KEEP = 1
    const val MAX_KEEP = 30
}
