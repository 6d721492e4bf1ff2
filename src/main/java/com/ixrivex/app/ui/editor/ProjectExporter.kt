/*
 * Packs a project directory into a timestamped zip in the app's external Downloads directory, then
 * lets that zip be shared through a FileProvider chooser or deleted. The export runs on a new
 * thread, and its outcome is posted to the main looper. The absolute path that the callback
 * returns is what shareZipFile and deleteZipFile take.
 */
package com.ixrivex.app.ui.editor

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ProjectExporter(private val context: Context) {

    /**
     * The callback receives either (true, absolute zip path) or (false, message). The existence
     * check below calls it right away on the caller's thread.
     */
    fun exportProject(projectFolder: File, callback: (success: Boolean, path: String) -> Unit) {
        if (!projectFolder.exists() || !projectFolder.isDirectory) {
            callback(false, "项目不存在")
            return
        }
        
        // Zipping runs off the calling thread. Results are handed back through a main-looper
        // Handler.
        Thread {
            try {
                val exportDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                if (exportDir == null) {
                    Handler(Looper.getMainLooper()).post {
                        callback(false, "无法访问存储")
                    }
                    return@Thread
                }
                
                if (!exportDir.exists()) {
                    exportDir.mkdirs()
                }
                
                // The millisecond suffix keeps repeated exports of one project apart, for example
                // "Demo_<millis>.zip".
                val zipFileName = "${projectFolder.name}_${System.currentTimeMillis()}.zip"
                val zipFile = File(exportDir, zipFileName)
                
                // Closing the ZipOutputStream, which use does also when writing fails, writes the
                // archive's central directory, so this must happen before the path is reported.
                ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                    // Entries are rooted under the folder's own name, so extracting the zip yields
                    // a single top-level folder.
                    zipDirectory(projectFolder, projectFolder.name, zos)
                }
                
                Handler(Looper.getMainLooper()).post {
                    callback(true, zipFile.absolutePath)
                }
                
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    callback(false, "导出失败: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * Walks the tree depth first and names each entry baseName/relative path with '/' separators.
     * Directories named .gradle, build or .idea are skipped at any depth. Only files get entries,
     * so empty directories do not appear. A directory whose listing returns null is skipped
     * silently.
     */
    private fun zipDirectory(dir: File, baseName: String, zos: ZipOutputStream) {
        val files = dir.listFiles() ?: return
        
        for (file in files) {
            if (file.isDirectory) {
                if (file.name != ".gradle" && file.name != "build" && file.name != ".idea") {
                    zipDirectory(file, "$baseName/${file.name}", zos)
                }
            } else {
                // A file that throws here is skipped, and the walk continues with the next one.
                try {
                    val entry = ZipEntry("$baseName/${file.name}")
                    zos.putNextEntry(entry)
                    
                    FileInputStream(file).use { fis ->
                        val buffer = ByteArray(4096)
                        var length: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (fis.read(buffer).also { length = it } > 0) {
                            zos.write(buffer, 0, length)
                        }
                    }
                    zos.closeEntry()
                } catch (e: Exception) {
                    // 忽略单个文件错误
                }
            }
        }
    }

    fun shareZipFile(zipPath: String) {
        val zipFile = File(zipPath)
        if (!zipFile.exists()) {
            Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The authority must match a FileProvider declared as packageName + ".fileprovider".
        // getUriForFile throws if the file is outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            zipFile
        )
        
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            // This grant lets the receiving app read the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        
        context.startActivity(Intent.createChooser(shareIntent, "导出项目"))
    }

    /**
     * Deleting a path that does not exist does nothing, and errors are ignored.
     */
    fun deleteZipFile(zipPath: String) {
        try {
            val file = File(zipPath)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            // 忽略删除错误
        }
    }
}
