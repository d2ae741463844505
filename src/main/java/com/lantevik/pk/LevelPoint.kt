/*
 * Holds one curve sample: a millisecond timestamp with e2 and t levels.
 */
package com.lantevik.pk

data class LevelPoint(val timestamp: Long, val e2: Double, val t: Double)
