package com.lantevik.ui.theme

import androidx.compose.material3.Typography

// Styles Material 3 par défaut.
val Typography = Typography()
