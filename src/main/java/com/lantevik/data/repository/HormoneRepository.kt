/*
 * Wraps three DAOs for treatments, dose logs and lab results behind one class. The Flow fields are
 * taken from the DAOs once, at construction. Each suspend function forwards one read, insert,
 * update or delete to the matching DAO.
 */
package com.lantevik.data.repository

import com.lantevik.data.dao.DoseLogDao
import com.lantevik.data.dao.LabResultDao
import com.lantevik.data.dao.TreatmentDao
import com.lantevik.data.model.DoseLog
import com.lantevik.data.model.LabResult
import com.lantevik.data.model.Treatment
import kotlinx.coroutines.flow.Flow

class HormoneRepository(
    private val treatmentDao: TreatmentDao,
    private val doseLogDao: DoseLogDao,
    private val labResultDao: LabResultDao
) {
    /**
     * Each collector of these fields shares the same Flow instance rather than calling the DAO
     * again.
     */
    val activeTreatments: Flow<List<Treatment>> = treatmentDao.getActiveTreatments()
    val allTreatments: Flow<List<Treatment>> = treatmentDao.getAllTreatments()
    val allDoseLogs: Flow<List<DoseLog>> = doseLogDao.getAll()
    val allLabResults: Flow<List<LabResult>> = labResultDao.getAll()

    suspend fun getTreatmentById(id: Long) = treatmentDao.getById(id)
    suspend fun allTreatmentsOnce() = treatmentDao.getAllOnce()
    suspend fun allDoseLogsOnce() = doseLogDao.getAllOnce()
    suspend fun allLabResultsOnce() = labResultDao.getAllOnce()

    /**
     * Inserts return whatever the DAO insert returns, while updates and deletes use block bodies
     * and return Unit.
     */
    suspend fun insertTreatment(treatment: Treatment) = treatmentDao.insert(treatment)
    suspend fun updateTreatment(treatment: Treatment) { treatmentDao.update(treatment) }
    suspend fun deleteTreatment(treatment: Treatment) { treatmentDao.delete(treatment) }

    suspend fun insertDoseLog(log: DoseLog) = doseLogDao.insert(log)
    suspend fun updateDoseLog(log: DoseLog) { doseLogDao.update(log) }
    suspend fun deleteDoseLog(log: DoseLog) { doseLogDao.delete(log) }

    suspend fun insertLabResult(result: LabResult) = labResultDao.insert(result)
    suspend fun updateLabResult(result: LabResult) { labResultDao.update(result) }
    suspend fun deleteLabResult(result: LabResult) { labResultDao.delete(result) }

    /**
     * Each bulk delete clears one DAO's data, and the class imposes no order among them.
     */
    suspend fun deleteAllDoseLogs() { doseLogDao.deleteAll() }
    suspend fun deleteAllLabResults() { labResultDao.deleteAll() }
    suspend fun deleteAllTreatments() { treatmentDao.deleteAll() }
}
