/*
 * Extracts a zip archive on the IO dispatcher into a sibling -unpack directory, then swaps that
 * directory into dest's place. Any entry whose canonical path leaves the staging directory aborts
 * extraction with a SecurityException. On any extraction failure the staging directory is deleted
 * and dest is left untouched. For the swap, dest is moved to an -old sibling, and it is moved back
 * if the staging directory cannot be renamed to dest.
 */
package com.evdetor.mobile.lib.util

import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

suspend fun unpackZipfile(zipFile: File, dest: File): Result<Unit> = withContext(Dispatchers.IO) {
    // Ensures dest exists, so renaming it to the -old directory can succeed even on the first
    // unpack.
    dest.mkdirs()

    val unpackDir = File(dest.parentFile, dest.name + "-unpack")
    val oldDir = File(dest.parentFile, dest.name + "-old")
    val unpackPath = unpackDir.canonicalPath

    unpackDir.mkdirs()

    val files = mutableListOf<File>()
    val unpackResult = runCatching {
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                val destFile = File(unpackDir, entry.name)
                val destPath = destFile.canonicalPath
                // Reject entries that resolve outside the unpack directory
                if (destPath != unpackPath && !destPath.startsWith(unpackPath + File.separator)) {
                    throw SecurityException("Zip file ${zipFile.path} entry escapes root: ${entry.name}")
                }

                if (entry.isDirectory) {
                    destFile.mkdirs()
                } else {
                    Logger2.log("Unpacking ${entry.name}")
                    destFile.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(destFile).use { output ->
                            input.copyTo(output)
                        }
                    }

                    files.add(destFile)
                }
            }
        }
    }

    unpackResult.exceptionOrNull()?.let { e ->
        Logger2.error(e, "Failed to extract zip file: ${zipFile.path}")
        unpackDir.deleteRecursively()
        return@withContext unpackResult
    }

    // Clears any leftover -old directory from an earlier run, so the rename below can succeed.
    oldDir.deleteRecursively()
    if (!dest.renameTo(oldDir)) {
        unpackDir.deleteRecursively()
        return@withContext Result.failure(IOException("Failed to move ${dest.path} to ${oldDir.path}"))
    }
    if (!unpackDir.renameTo(dest)) {
        oldDir.renameTo(dest)
        unpackDir.deleteRecursively()
        return@withContext Result.failure(IOException("Failed to move ${unpackDir.path} to ${dest.path}"))
    }
    oldDir.deleteRecursively()

    return@withContext unpackResult
}
