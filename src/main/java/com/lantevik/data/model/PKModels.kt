package com.lantevik.data.model

/**
 * PK model identifiers, as stored in the pkModel field of [PKPreset].
 * They also select the ester choices offered by [Esters.choicesForModel].
 */
object PKModels {
    /**
     * Compared verbatim in choicesForModel; any other string gets only EV, EU and EEN.
     */
    const val WHSAH          = "WHS"
    const val ESTRANNAISE    = "ESE"
    const val TRANSFEM_SCIENCE = "TFS"
}
