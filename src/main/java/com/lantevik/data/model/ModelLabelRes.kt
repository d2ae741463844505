/*
 * Maps a PK model code to its label resource; unknown codes get ESE's.
 */
package com.lantevik.data.model

import com.lantevik.R

fun modelLabelRes(pkModel: String): Int =
    when (pkModel) {
        "TFS" -> R.string.model_tfs
        "WHS" -> R.string.model_whs
        else  -> R.string.model_ese
    }
