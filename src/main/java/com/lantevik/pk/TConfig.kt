/*
 * Immutable bundle of three Double settings, each defaulted; data-class copy() overrides
 * individual ones.
 */
package com.lantevik.pk

data class TConfig(
    val base: Double = 6.0,
    val floor: Double = 0.2,
    val k: Double = 0.19
)
