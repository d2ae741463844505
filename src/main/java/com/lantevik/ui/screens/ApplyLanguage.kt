package com.lantevik.ui.screens

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import com.lantevik.AppContainer
import com.lantevik.data.backup.UserSettings

/**
 * Stellt die in einem Backup gespeicherte Sprache wieder her. Ein fehlender Wert
 * lässt die aktuelle Sprache unverändert.
 */
suspend fun applyLanguage(us: UserSettings, container: AppContainer) {
    val lang = us.language ?: return
    container.settings.setLanguage(lang)
    // "system" maps to an empty locale list, which returns the language choice to the device; any
    // other value is parsed as language tags.
    AppCompatDelegate.setApplicationLocales(
        if (lang == "system") LocaleListCompat.getEmptyLocaleList()
        else LocaleListCompat.forLanguageTags(lang),
    )
}
