/*
 * Stores the chart time zone id, or deletes the key when it is null or blank; the id is not
 * validated here.
 */
package com.lantevik.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.lantevik.settings.AppSettings.Keys

internal suspend fun MutablePreferences.setChartTimezone(timezoneId: String?) {
    if (timezoneId.isNullOrBlank()) remove(Keys.CHART_TIMEZONE)
    else set(Keys.CHART_TIMEZONE, timezoneId)
}
