package com.lantevik.ui.components

/** A lab value: amount ([value]) in [unit]. */
data class LabValue(val value: Double, val unit: String)
