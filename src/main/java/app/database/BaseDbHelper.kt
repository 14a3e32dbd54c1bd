/*
 * When a boolean preference is set, each database opened through a subclass copies its file into a
 * shared zip archive in the app cache directory, one entry per open. The zip stream lives in the
 * companion object, so every helper writes into the same archive, and all access goes through the
 * companion's lock, which both the synchronized block and the @Synchronized export method use.
 * exportDatabase finishes the archive and returns its file; the next dumping onOpen starts a new
 * archive that overwrites it.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import logging.Logger2
import app.main.RWAppHelper
import app.resources2.AppUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

abstract class BaseDbHelper(context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {
    private val appContext = context

    companion object ZipDumpHelper {
        private var dumpStream: ZipOutputStream? = null
        private val zipFile: File get() = File(RWAppHelper.instance.cacheDir, "rwdb.zip")

        @Synchronized
        fun exportDatabase(): File? {
            // Taking the stream and clearing the field makes the next onOpen create a new archive;
            // the result is null when no dump is open or closing it throws.
            val stream = dumpStream
            dumpStream = null
            var file: File? = null
            if (stream != null) {
                try {
                    stream.close()
                    file = zipFile
                } catch (e: Exception) {
                    // ignore
                }
            }

            return file
        }
    }

    override fun onOpen(db: SQLiteDatabase) {
        Logger2.log("onOpen %s", db.path)
        if (AppUtils.getBooleanPref(appContext, "com.evdetor.mobile.settings.DUMP_THE_DATABASE", false)) {
            val databaseFile = File(db.path)
            val zipEntry = ZipEntry(databaseFile.name)
            try { synchronized(ZipDumpHelper) {
                if (dumpStream == null) {
                    dumpStream = ZipOutputStream(FileOutputStream(zipFile))
                }
                dumpStream?.putNextEntry(zipEntry)

                if (databaseFile.canRead()) {
                    val buf = ByteArray(4096)
                    var len: Int
                    // Copies the database in 4096-byte chunks until read returns -1 at end of
                    // file.
                    FileInputStream(databaseFile).use { `in` ->
                        while (`in`.read(buf).also { len = it } > 0) {
                            dumpStream?.write(buf, 0, len)
                        }
                    }

                    dumpStream?.closeEntry()
                }
            } } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // The copy is taken before the parent's onOpen runs.
        super.onOpen(db)
    }
}
