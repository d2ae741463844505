/*
 * Supplies a fixed catalog of PK presets. Each one pairs a label resource with a treatment type, a
 * route, an ester code, a model code, three Float parameters, a unit string and a Double. The
 * ester and model codes are the same strings Treatment uses for esterType and pkModel, and the
 * model codes are the ones modelLabelRes maps. Injection rows carry a real ester, so a Treatment
 * with the same route and ester reports usesProfileModel as true. Every other row uses "NONE" with
 * "ESE".
 */
package com.lantevik.data.model

import com.lantevik.R

/**
 * Singleton holder: the list is built once, when the object is first used, and every caller shares
 * it.
 */
object PKPresets {
    /**
     * Read-only, 25 rows, in declaration order: the ESE, TFS and WHS injection groups, then
     * non-injectable estradiol, then anti-androgens. An ester code appears once per model group,
     * so ester plus model picks at most one injection row. The non-injectable rows all share
     * "NONE"/"ESE", so only their label resources tell them all apart. EUCS exists only for ESE
     * and PEP only for TFS. No row uses PROGESTOGEN or OTHER, only the patch row uses "mg/day",
     * and every injection row has 1f as its third Float.
     */
    val all: List<PKPreset> = listOf(
        // ── Estradiol injections – ESE model ─────────────────────────────────
        PKPreset(R.string.preset_ev_ese,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,      "EV",  "ESE", 46f,  100f, 1f, "mg", 4.0),
        PKPreset(R.string.preset_eu_ese,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,      "EU",  "ESE", 55f,  400f, 1f, "mg", 10.0),
        PKPreset(R.string.preset_een_ese,  TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_SUBCUT,  "EEN", "ESE", 152f, 150f, 1f, "mg", 10.0),
        PKPreset(R.string.preset_ec_ese,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,      "EC",  "ESE", 7f,   202f, 1f, "mg", 5.0),
        PKPreset(R.string.preset_eb_ese,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,      "EB",  "ESE", 1f,   4f,   1f, "mg", 1.0),
        PKPreset(R.string.preset_eucs_ese, TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_SUBCUT,  "EUCS","ESE", 22f,  756f, 1f, "mg", 10.0),

        // ── Estradiol injections – TFS model ─────────────────────────────────
        PKPreset(R.string.preset_ev_tfs,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "EV",  "TFS", 50f,  72f,   1f, "mg", 4.0),
        PKPreset(R.string.preset_eu_tfs,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "EU",  "TFS", 204f, 528f,  1f, "mg", 10.0),
        PKPreset(R.string.preset_een_tfs,  TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_SUBCUT, "EEN", "TFS", 156f, 110f,  1f, "mg", 5.0),
        PKPreset(R.string.preset_eb_tfs,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "EB",  "TFS", 16f,  29f,    1f, "mg", 1.0),
        PKPreset(R.string.preset_ec_tfs,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "EC",  "TFS", 103f, 161f,  1f, "mg", 5.0),
        PKPreset(R.string.preset_ecs_tfs,  TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "ECS", "TFS", 30f,  122f,  1f, "mg", 5.0),
        PKPreset(R.string.preset_pep_tfs,  TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "PEP", "TFS", 432f, 682f,  1f, "mg", 32.5),

        // ── Estradiol injections – WHS model ─────────────────────────────────
        PKPreset(R.string.preset_ev_whs,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "EV",  "WHS", 41f,  75f,   1f, "mg", 4.0),
        PKPreset(R.string.preset_eu_whs,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "EU",  "WHS", 80f,  722f,  1f, "mg", 10.0),
        PKPreset(R.string.preset_een_whs,  TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_SUBCUT, "EEN", "WHS", 120f, 176f,  1f, "mg", 5.0),
        PKPreset(R.string.preset_eb_whs,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "EB",  "WHS", 13f,  25f,   1f, "mg", 1.0),
        PKPreset(R.string.preset_ec_whs,   TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "EC",  "WHS", 91f,  161f,  1f, "mg", 5.0),
        PKPreset(R.string.preset_ecs_whs,  TreatmentType.ESTRADIOL, AdministrationRoute.INJECTION_IM,     "ECS", "WHS", 60f,  110f,  1f, "mg", 5.0),

        // ── Non-injectable estradiol routes ──────────────────────────────────
        PKPreset(R.string.preset_e2_gel,   TreatmentType.ESTRADIOL,      AdministrationRoute.TRANSDERMAL_GEL,   "NONE", "ESE", 4f,   24f,  0.8f, "mg",     2.0),
        PKPreset(R.string.preset_e2_patch, TreatmentType.ESTRADIOL,      AdministrationRoute.TRANSDERMAL_PATCH, "NONE", "ESE", 8f,   24f,  0.9f, "mg/day", 0.1),
        PKPreset(R.string.preset_e2_oral,  TreatmentType.ESTRADIOL,      AdministrationRoute.ORAL,              "NONE", "ESE", 1.5f, 16f, 0.4f, "mg",     2.0),

        // ── Anti-androgen oral ───────────────────────────────────────────────
        PKPreset(R.string.preset_cpa,   TreatmentType.ANTI_ANDROGEN, AdministrationRoute.ORAL, "NONE", "ESE", 2.0f, 30f, 0.8f, "mg", 10.0),
        PKPreset(R.string.preset_spiro, TreatmentType.ANTI_ANDROGEN, AdministrationRoute.ORAL, "NONE", "ESE", 1.5f,  8f, 0.7f, "mg", 100.0),
        PKPreset(R.string.preset_bica,  TreatmentType.ANTI_ANDROGEN, AdministrationRoute.ORAL, "NONE", "ESE", 3.0f, 168f,0.9f, "mg", 50.0),
    )
}
