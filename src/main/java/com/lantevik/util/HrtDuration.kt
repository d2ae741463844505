/*
 * Turns elapsed milliseconds into whole days and splits day or hour totals into coarser units.
 */
package com.lantevik.util

object HrtDuration {
    const val DAY_MS = 86_400_000L

    /**
     * Integer division truncates partial days; a current time at or before the start gives 0.
     */
    fun daysSince(earliestMs: Long, nowMs: Long): Long =
        if (nowMs <= earliestMs) 0L else (nowMs - earliestMs) / DAY_MS

    fun monthsAndDays(totalDays: Long): Pair<Long, Long> {
        // Months are a fixed 30 days, so 65 days gives 2 months and 5 days.
        val months = totalDays / 30
        val remainingDays = totalDays % 30
        return months to remainingDays
    }

    fun daysAndHours(totalHours: Long): Pair<Long, Long> {
        val days = totalHours / 24
        val remainingHours = totalHours % 24
        return days to remainingHours
    }
}
