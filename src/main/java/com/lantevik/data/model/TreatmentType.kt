package com.lantevik.data.model

/**
 * PROGESTOGEN and OTHER have no entries in PKPresets.all.
 */
enum class TreatmentType {
    ESTRADIOL,      // E2 / EV / EU / EC / ECS etc.
    ANTI_ANDROGEN,  // CPA, spironolactone, bicalutamide, etc.
    PROGESTOGEN,
    OTHER
}
