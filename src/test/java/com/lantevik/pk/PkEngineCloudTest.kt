/*
 * Checks that EstrannaiseCloud draws each dose from the MCMC samples of the ester named on the
 * dose log, not the treatment's. The models are loaded from the application first. One 5 mg dose
 * at an hour-aligned t0 is simulated from an hour before it to 240 hours after, in hourly steps.
 * The first curve is then compared, point by point, with the first EEN sample scaled by the dose.
 */
package com.lantevik.pk

import com.lantevik.data.model.AdministrationRoute
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.Treatment
import com.lantevik.data.model.TreatmentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 7: the ESE cloud from the app's MCMC asset, each dose through its own ester (the log's over the treatment's). */
@RunWith(RobolectricTestRunner::class)
class PkEngineCloudTest {
    @Test
    fun cloudDrawsFromTheAssetSamplesOfEachDosesEster() {
        EstrannaiseModels.init(RuntimeEnvironment.getApplication())
        val h = 3_600_000L
        // Rounding down to a whole hour makes every hourly step fall a whole number of hours after
        // the dose.
        val t0 = 1_700_000_000_000L / h * h
        val ev = Treatment(id = 1, name = "inj", type = TreatmentType.ESTRADIOL, route = AdministrationRoute.INJECTION_IM,
            doseAmount = 5.0, doseUnit = "mg", esterType = "EV")
        val logs = listOf(DoseLog(treatmentId = 1, timestamp = t0, doseAmount = 5.0, esterType = "EEN"))
        val cloud = EstrannaiseCloud.compute(listOf(ev), logs, t0 - h, t0 + 240 * h, h, nbCurves = 2)
        assertEquals(2, cloud.size)
        // The log's ester (EEN) is drawn from the asset, not the treatment's (EV).
        val een = EstrannaiseModels.mcmcSamples("EEN").first()
        val evDraw = EstrannaiseModels.mcmcSamples("EV").first()
        // The first point, an hour before the dose, is skipped. dt is the time since the dose in
        // hours, and the factor 5 is the dose in mg.
        for (p in cloud[0].drop(1)) {
            val dt = (p.timestamp - t0) / h.toDouble()
            assertEquals(5 * EstrannaiseModels.sampleWithParams("EEN", dt, een), p.e2, 1e-6)
            // The EV value must differ by more than 1e-3, which shows the treatment's ester was
            // not used.
            assertNotEquals(5 * EstrannaiseModels.sampleWithParams("EV", dt, evDraw), p.e2, 1e-3)
        }
    }
}
