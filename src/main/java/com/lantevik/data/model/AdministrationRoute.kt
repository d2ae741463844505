package com.lantevik.data.model

/**
 * Route of administration. Injection routes are split into intramuscular and
 * subcutaneous.
 */
enum class AdministrationRoute {
    ORAL,
    TRANSDERMAL_GEL,
    TRANSDERMAL_PATCH,
    /**
     * Injection takes two values, so an injection check must test both IM and SUBCUT.
     */
    INJECTION_IM,
    INJECTION_SUBCUT,
    OTHER,
}
