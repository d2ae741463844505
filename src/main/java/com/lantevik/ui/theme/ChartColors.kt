/*
 * Exposes lower-case aliases of the colour constants, so screens and the chart can refer to either
 * name.
 */
package com.lantevik.ui.theme

// Noms utilisés par les écrans et le graphique (mêmes valeurs que Color.kt).
val chartE2 = ChartE2
val chartT = ChartT
val chartWhs = ChartWhs
val chartTWhs = ChartTWhs
val chartLabTrajectory = ChartLabTrajectory
val labDot = LabDot
val tealTertiary = TealTertiary
val transPink = TransPink
val transSky = TransSky
