/*
 * Keeps a flat folder whose ids and names sit in a map and whose bytes sit in temporary files;
 * call, query and openFile serve the resolver, while put and files let a test seed and read the
 * folder.
 */
package com.lantevik.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException
import kotlin.io.path.createTempDirectory

/**
 * FakeDocumentsProvider: a small in-memory stand-in for a storage DocumentsProvider tree (the
 * folder a user picks through the Storage Access Framework), which Robolectric does not have. It
 * is for tests only; [install] registers a fresh, empty one under [AUTHORITY], and [TREE_URI] is
 * the folder as the picker returns it.
 *
 * It answers only what DocumentsContract.createDocument and deleteDocument (their provider calls),
 * a query of buildChildDocumentsUriUsingTree, and ContentResolver.openOutputStream /
 * openInputStream use, and does that work for real. It is a plain ContentProvider speaking that
 * part of the documents protocol, because Robolectric's resolver queries providers through the
 * five-argument query that android.provider.DocumentsProvider refuses. The folder is one root
 * holding flat documents; their ids and display names live in memory, their bytes in files of a
 * temporary folder (a file descriptor is what the resolver's streams need). Ids count up from 1;
 * a display name already taken gets " (1)", " (2)"... as on a phone. An unknown document throws
 * FileNotFoundException; any other Uri, call or column, IllegalArgumentException.
 */
class FakeDocumentsProvider : ContentProvider() {

    private val names = linkedMapOf<String, String>()
    private var nextId = 1
    private val dir: File by lazy { createTempDirectory("docs").toFile() }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = null

    /** DocumentsContract.createDocument and deleteDocument arrive here. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = synchronized(this) {
        @Suppress("DEPRECATION") val uri = extras?.getParcelable<Uri>("uri") ?: throw IllegalArgumentException("no uri")
        val id = DocumentsContract.getDocumentId(uri)
        when (method) {
            "android:createDocument" -> {
                require(id == ROOT_ID) { "not a folder: $id" }
                // The MIME type that DocumentsContract.createDocument also puts in the extras is
                // ignored, so the documents here carry no type at all.
                val newId = create(extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(TREE_URI, newId)) }
            }
            "android:deleteDocument" -> { fileOf(id).delete(); names.remove(id); null }
            else -> throw IllegalArgumentException("call not supported: $method")
        }
    }

    /** Lists the folder: only `…/tree/root/document/root/children`. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        synchronized(this) {
            require(uri.lastPathSegment == "children" && DocumentsContract.getDocumentId(uri) == ROOT_ID) { "unknown Uri: $uri" }
            // Only the id and display name exist; a real DocumentsProvider also reports columns
            // such as COLUMN_MIME_TYPE and COLUMN_FLAGS, which this stub refuses.
            val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
            MatrixCursor(cols).apply {
                names.forEach { (id, name) ->
                    addRow(cols.map { c ->
                        when (c) {
                            Document.COLUMN_DOCUMENT_ID -> id
                            Document.COLUMN_DISPLAY_NAME -> name
                            else -> throw IllegalArgumentException("unknown column: $c")
                        }
                    })
                }
            }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = synchronized(this) {
        ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw IllegalArgumentException("not supported")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw IllegalArgumentException("not supported")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw IllegalArgumentException("not supported")

    /** Adds a document holding [text], as another app would; returns its Uri. */
    fun put(name: String, text: String): Uri = synchronized(this) {
        val id = create(name)
        fileOf(id).writeText(text)
        DocumentsContract.buildDocumentUriUsingTree(TREE_URI, id)
    }

    /** Display name to text of every document in the folder. */
    fun files(): Map<String, String> = synchronized(this) { names.entries.associate { (id, name) -> name to fileOf(id).readText() } }

    private fun create(displayName: String): String {
        var name = displayName
        var n = 0
        while (name in names.values) name = "$displayName (${++n})"
        val id = (nextId++).toString()
        File(dir, id).createNewFile()
        names[id] = name
        return id
    }

    private fun fileOf(id: String): File = if (id in names) File(dir, id) else throw FileNotFoundException("no document $id")

    companion object {
        const val AUTHORITY = "com.lantevik.test.documents"
        const val ROOT_ID = "root"
        val TREE_URI: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID)

        fun install(): FakeDocumentsProvider = Robolectric.setupContentProvider(FakeDocumentsProvider::class.java, AUTHORITY)
    }
}
