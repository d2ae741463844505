package com.lantevik.data.model

/**
 * Estradiol ester codes.
 */
object Esters {
    const val EV   = "EV"   // Estradiol Valerate
    const val EU   = "EU"   // Estradiol Undecylate
    const val EEN  = "EEN"  // Estradiol Enanthate
    const val EB   = "EB"   // Estradiol Benzoate
    const val EC   = "EC"   // Estradiol Cypionate
    const val ECS  = "ECS"
    const val EUCS = "EUCS"
    const val PEP  = "PEP"  // Polyestradiol Phosphate
    /**
     * Not in INJECTABLE or in any choicesForModel list.
     */
    const val NONE = "NONE" // no ester selected / non-injectable treatment

    /**
     * Every ester code above except NONE, in its own order.
     */
    val INJECTABLE = listOf(EV, EU, EEN, EB, EC, ECS, PEP, EUCS)

    /**
     * Available ester choices for a given PK model.
     * EB is offered on all three models.
     * Only TFS includes PEP.
     * ESE excludes ECS and PEP.
     * Unknown models get EV, EU and EEN only.
     */
    fun choicesForModel(pkModel: String): List<String> {
        // Exact, case-sensitive match; for example "tfs" falls through to the default EV, EU, EEN
        // list.
        return when (pkModel) {
            PKModels.ESTRANNAISE    -> listOf(EV, EU, EEN, EC, EB, EUCS)
            PKModels.TRANSFEM_SCIENCE -> listOf(EV, EU, EEN, EB, EC, ECS, PEP)
            PKModels.WHSAH          -> listOf(EV, EU, EEN, EB, EC, ECS)
            else                    -> listOf(EV, EU, EEN)
        }
    }
}
