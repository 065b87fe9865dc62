/*
 * Moves recordings between two plain file-system directories given as file Uris: uri is the source
 * folder and newUri is the destination. moveFile relocates a single file with File.renameTo and
 * returns its new Uri, or null on failure. deleteFolder uses File.delete, which removes a
 * directory only when it is empty, so it is meant to run after the files have been moved out.
 */
package com.motorola.dtv.storage.migration

import android.content.Context
import android.net.Uri
import com.motorola.dtv.util.Logger
import java.io.File
import java.io.IOException

class FSMigrator(
    override val uri: Uri,
    override val newUri: Uri
) : StorageMigrator {

    companion object {
        private val TAG = Logger.getTag()
    }

    override fun directoryExists(context: Context): Boolean {
        return try {
            File(uri.path!!).exists()
        } catch (e: IOException) {
            Logger.e(TAG) { "Error checking if directory exists"}
            false
        }
    }

    override fun listFiles(context: Context): List<Uri> {
        // listFiles yields null when the path is not a directory or cannot be read, and that case
        // becomes an empty list.
        return File(uri.path!!).listFiles()?.map { Uri.fromFile(it) } ?: listOf()
    }

    override fun moveFile(context: Context, orig: Uri): Uri? {
        val srcPath = orig.path ?: return null
        val dstPathDir = newUri.path ?: return null

        val name = srcPath.substringAfterLast("/")

        var destFile = File(dstPathDir + "/" + name)
        if(destFile.exists()){
            // On a name clash, this tries 'name (1).ext', then 'name (2).ext', and so on. For
            // example, 'rec.ts' becomes 'rec (1).ts', and a name without a dot keeps no extension,
            // so 'rec' becomes 'rec (1)'. Counting stops at 255.
            val baseName = name.substringBeforeLast(".")
            val ext =  name.substringAfterLast(".", "")
            var count = 0
            while(destFile.exists() && count < 255){
                count++
                destFile = File("$dstPathDir/$baseName ($count)" + if (ext.isEmpty()) "" else ".$ext")
            }
        }

        Logger.d(TAG) { "Moving file $srcPath to ${destFile.path}"}


        try {
            // renameTo reports failure by returning false, and that case falls through to return
            // null.
            if(File(srcPath).renameTo(destFile)){
                return Uri.fromFile(destFile)
            }
        } catch (e: IOException) {
            Logger.e(TAG) { "Error renaming file $srcPath" }
        }

        return null
    }

    override fun deleteFolder(context: Context): Boolean {
        Logger.d(TAG) { "Deleting folder ${uri.path}"}
        return try {
            File(uri.path!!).delete()
        } catch (e: IOException) {
            Logger.e(TAG) { "Error deleting folder ${uri.path}"}
            false
        }
    }
}
