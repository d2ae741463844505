package com.lantevik.data.backup

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.lantevik.data.repository.HormoneRepository
import com.lantevik.pk.TConfig
import com.lantevik.util.AppLog
import com.lantevik.util.ExportFileNames
import java.io.FileNotFoundException

object BackupManager {

    suspend fun exportJson(repo: HormoneRepository, tConfig: TConfig, settings: UserSettings? = null): String {
        val payload = BackupData(
            treatments = repo.allTreatmentsOnce(),
            doseLogs = repo.allDoseLogsOnce(),
            labResults = repo.allLabResultsOnce(),
            tConfig = tConfig,
            settings = settings
        )
        return Gson().toJson(payload)
    }

    data class ImportResult(
        val treatments: Int,
        val doseLogs: Int,
        val labResults: Int,
        val tConfig: TConfig,
        val settings: UserSettings? = null
    )

    /** Importe un JSON de sauvegarde. Remplace intégralement les données existantes
     *  par celles du fichier — une restauration, pas une fusion. */
    suspend fun importJson(repo: HormoneRepository, json: String): ImportResult {
        val type = object : TypeToken<BackupData>() {}.type
        /**
         * A malformed file throws here, before anything is deleted, so a failed parse leaves the
         * existing data untouched.
         */
        val payload: BackupData = Gson().fromJson(json, type)
        // Un JSON qui n'est pas une sauvegarde (sans liste de traitements) est refusé ici aussi.
        require(JsonParser.parseString(json).asJsonObject.get("treatments")?.isJsonArray == true)
        /**
         * Dose logs and lab results are cleared before treatments and inserted after them, so they
         * never exist without the treatments they may refer to.
         */
        repo.deleteAllDoseLogs()
        repo.deleteAllLabResults()
        repo.deleteAllTreatments()
        payload.treatments.forEach { repo.insertTreatment(it) }
        payload.doseLogs.forEach { repo.insertDoseLog(it) }
        payload.labResults.forEach { repo.insertLabResult(it) }
        return ImportResult(
            payload.treatments.size,
            payload.doseLogs.size,
            payload.labResults.size,
            payload.tConfig,
            payload.settings
        )
    }

    // Écriture via SAF
    suspend fun writeBackup(context: Context, uri: Uri, json: String): Boolean {
        return try {
            // "wt" truncates the target, so a shorter backup cannot leave trailing bytes from an
            // older, longer file.
            context.contentResolver.openOutputStream(uri, "wt")?.use { os ->
                os.write(json.toByteArray(Charsets.UTF_8))
                os.flush()
            } ?: return false
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun readBackup(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            null
        }
    }

    /** Sauvegarde automatique vers le dossier sélectionné (SAF tree). Crée le fichier via
     *  [DocumentsContract.createDocument], écrit le JSON, puis purge les anciens backups via
     *  [AutoBackupRetention]. Retourne true si l'écriture a réussi (la purge est best-effort :
     *  si le listage des anciens documents échoue, le nouveau fichier reste écrit). */
    suspend fun writeAutoBackup(
        context: Context,
        treeUriString: String,
        json: String,
        keepCount: Int
    ): Boolean {
        val resolver = context.contentResolver
        val treeUri = Uri.parse(treeUriString)
        val docUri = try {
            val parentUri = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)
            )
            DocumentsContract.createDocument(
                resolver,
                parentUri,
                "application/json",
                ExportFileNames.autoBackupFileName()
            )
        } catch (e: Exception) {
            AppLog.log("autobackup", "ERREUR écriture : ${e.message}")
            return false
        } ?: return false

        val written = writeBackup(context, docUri, json)
        // Purge best-effort après écriture réussie.
        if (written) {
            try {
                purgeOldAutoBackups(resolver, treeUri, keepCount)
            } catch (e: Exception) {
                AppLog.log("autobackup", "purge impossible : ${e.message}")
            }
        }
        return written
    }

    /** Liste les documents du dossier (nom affiché et identifiant) et supprime les plus
     *  anciens au-delà de [keepCount] selon [AutoBackupRetention.filesToDelete]. */
    @Throws(FileNotFoundException::class)
    private fun purgeOldAutoBackups(resolver: ContentResolver, treeUri: Uri, keepCount: Int) {
        val parentId = DocumentsContract.getTreeDocumentId(treeUri)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        // If two documents share a display name, the later row overwrites the earlier id, so only
        // one of them can be deleted.
        val nameToId = linkedMapOf<String, String>()
        resolver.query(
            childrenUri,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_DOCUMENT_ID),
            null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a display name are skipped and so are never deleted.
                val name = c.getString(0) ?: continue
                nameToId[name] = c.getString(1)
            }
        }
        val toDelete = AutoBackupRetention.filesToDelete(nameToId.keys, keepCount)
        toDelete.forEach { name ->
            val id = nameToId[name] ?: return@forEach
            val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id)
            DocumentsContract.deleteDocument(resolver, docUri)
            AppLog.log("autobackup", "rétention : $name supprimé")
        }
    }
}
