package com.lantevik.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.lantevik.AppContainer

/** The app's container, provided once at the root of the composition. */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("LocalAppContainer not provided") }
