/*
 * Shows a settings card with three filter chips for the app language: follow system, French or
 * English. A chip is shown selected when its code equals currentLanguage. Tapping a chip stores
 * the code through the container's settings, then switches AppCompat's per-app locales, with
 * "system" mapped to an empty locale list.
 */
package com.lantevik.ui.screens.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import com.lantevik.AppContainer
import com.lantevik.R
import com.lantevik.ui.LocalAppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LanguageCard(currentLanguage: String) {
    // Read here during composition so the click handlers, which run outside composition, can still
    // reach the settings store.
    val container = LocalAppContainer.current

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(text = stringResource(R.string.language), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection comes only from currentLanguage, so a chip shows as selected only
                // after the caller passes the new value; any other code leaves no chip selected.
                FilterChip(
                    selected = currentLanguage == "system",
                    onClick = { applyLanguage(container, "system") },
                    label = { Text(stringResource(R.string.lang_follow_system)) }
                )
                FilterChip(
                    selected = currentLanguage == "fr",
                    onClick = { applyLanguage(container, "fr") },
                    label = { Text("Fran\u00e7ais") }
                )
                FilterChip(
                    selected = currentLanguage == "en",
                    onClick = { applyLanguage(container, "en") },
                    label = { Text("English") }
                )
            }
        }
    }
}

/**
 * Each call creates its own scope that is not tied to the composable, so the save continues even
 * if the card leaves the screen.
 */
private fun applyLanguage(container: AppContainer, code: String) {
    // Persist the choice, then apply it to AppCompat on the main thread
    CoroutineScope(Dispatchers.IO).launch {
        container.settings.setLanguage(code)
        withContext(Dispatchers.Main) {
            // An empty list clears the app-specific locale so the system language applies; "fr" or
            // "en" becomes a one-entry list.
            val locales = if (code == "system") LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(code)
            AppCompatDelegate.setApplicationLocales(locales)
        }
    }
}
