/*
 * Moves recordings between two document-tree folders through the Storage Access Framework, with
 * uri as the source folder and newUri as the target. Listing, existence checks and renames all go
 * through the StorageController singleton. moveFile first settles on a free name in the target,
 * renaming the source document in place if its name is taken. It then calls
 * DocumentsContract.moveDocument with the source folder as the parent. deleteFolder removes the
 * source only when listFiles finds nothing left in it.
 */
package com.motorola.dtv.storage.migration

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.motorola.dtv.storage.StorageController
import com.motorola.dtv.util.Logger
import java.io.FileNotFoundException

class ScopedMigrator(
    override val uri: Uri,
    override val newUri: Uri
) : StorageMigrator {

    companion object {
        val TAG = Logger.getTag()
    }

    override fun directoryExists(context: Context): Boolean {
        val eDir = DocumentFile.fromSingleUri(context, uri)
        return eDir != null && eDir.exists() && eDir.isDirectory
    }

    override fun listFiles(context: Context): List<Uri> {
        return StorageController.getInstance().listFiles(context, arrayOf(uri)).map { it.uri }
    }

    override fun moveFile(context: Context, orig: Uri): Uri? {
        // Takes the text after the last slash of the path. If the path has no slash or is null,
        // the name is an empty string.
        val name = orig.path?.substringAfterLast("/", "") ?: ""

        val storage = StorageController.getInstance()
        var file = orig

        if(storage.fileExists(context, newUri, name)){
            var newName: String
            val baseName = name.substringBeforeLast(".")
            val ext =  name.substringAfterLast(".", "")
            var count = 0
            // The do-while tries '(1)' first. If 'rec.ts' is taken, it tries 'rec (1).ts', then
            // 'rec (2).ts', and so on, up to count 255.
            do {
                count++
                newName = if(ext.isEmpty()) "$baseName ($count)" else "$baseName ($count).$ext"
            }while(storage.fileExists(context, newUri, newName) && count < 255)

            // If the rename returns null, the move goes ahead with the original document and its
            // original name.
            file = storage.renameFile(context, orig, newName) ?: orig
        }

        Logger.d(TAG) { "Moving file ${orig.path} to ${newUri.path}" }
        // moveDocument exists only from API 24 (N). On older devices this returns null and nothing
        // is moved.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            try{
                DocumentsContract.moveDocument(context.contentResolver, file, uri, newUri)
            }catch(e: FileNotFoundException){
                Logger.e(TAG) { "Error moving file ${orig.path}"}
                null
            }catch(e: IllegalStateException){
                Logger.e(TAG) { "Error moving file ${orig.path}"}
                null
            }catch(e: IllegalArgumentException){
                Logger.e(TAG) { "Error moving file ${orig.path}"}
                null
            }catch(e: SecurityException){
                Logger.e(TAG) { "Error moving file ${orig.path}"}
                null
            }
        }else{
            null
        }
    }

    override fun deleteFolder(context: Context): Boolean {
        val files = listFiles(context)
        // A non-empty folder returns false without any delete being attempted.
        return if(files.isEmpty()){
            try{
                DocumentsContract.deleteDocument(context.contentResolver, uri)

            }catch (e: FileNotFoundException){
                Logger.e(TAG) { "Error deleting folder ${uri.path}" }
                false
            }catch(e: IllegalStateException){
                Logger.e(TAG) { "Error deleting folder ${uri.path}" }
                false
            }catch(e: IllegalArgumentException){
                Logger.e(TAG) { "Error deleting folder ${uri.path}" }
                false
            }catch(e: SecurityException){
                Logger.e(TAG) { "Error deleting folder ${uri.path}" }
                false
            }
        }else{
            false
        }
    }
}
