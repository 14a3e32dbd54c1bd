/*
 * Stores list items as separate JSON files in one directory, named by a prefix and an index, with
 * the item count kept in a separate meta file; it serves as the file backend for CachingList.
 * EditSegment items go through kotlinx serialization via JsonHolder, and every other item is
 * treated as an EditMutation and passed through MutationSerializer. Construction creates the
 * directory if it is absent and checks that each counted item file exists and is not empty.
 */
package app.storage

import logging.Logger2
import kotlin.io.resolve
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.maps.planner.mutations.EditMutation
import com.evdetor.mobile.maps.planner.mutations.MutationSerializer
import java.io.File
import java.nio.charset.Charset

class LazySerializedList<T>(private val dir: File, private val prefix: String, private val clazz: Class<*>) : CachingList.ListBackend<T> {
    companion object {
        private fun metaFile(dir: File, prefix: String): File = dir.resolve("$prefix.meta.json")
    }

    /**
     * Fails at once when the path exists but is a file, since item files could not be created
     * beneath it.
     */
    init {
        if (!dir.exists()) {
            dir.mkdirs()
        } else if (!dir.isDirectory) {
            error("LazySerializedList parent ${dir.path} is not a directory")
        }
        verifyFiles(true)
    }

    /**
     * Logs each missing or empty item file; when the flag is set, the first such failure is also
     * rethrown, which ends the check.
     */
    private fun verifyFiles(exceptionIfDebug: Boolean) {
        val size = readSize()
        for (i in 0 until size) {
            val f = itemFile(i)
            if (!f.exists() || f.length() <= 0) {
                try {
                    error("LazySerializedList has missing or empty backing file ${f.path}")
                } catch (ie: IllegalStateException) {
                    Logger2.e(ie)
                    if (exceptionIfDebug) {
                        throw ie
                    }
                }
            }
        }
    }

    private fun itemFile(index: Int) = dir.resolve("$prefix.$index.json")
    private fun sizeFile(): File = metaFile(dir, prefix)

    override fun saveSize(size: Int) {
        val file = sizeFile()
        file.writer(Charset.forName("UTF8")).use {
            RWGson.gson.toJson(size, it)
        }
    }

    override fun saveItem(index: Int, item: T) {
        val file = itemFile(index)
        file.writer(Charset.forName("UTF8")).use {
            // Chooses the encoder by the item's runtime type, whereas loadItem chooses by the
            // class given at construction; any item that is not an EditSegment must be an
            // EditMutation, or the cast throws.
            when (item) {
                is EditSegment ->{
                    it.write(JsonHolder.json.encodeToString(EditSegment.serializer(), item))
                }
                else ->{
                    it.write(MutationSerializer().write(item as EditMutation))
                }
            }
        }
    }

    override fun loadItem(index: Int): T {
        val file = itemFile(index)
        return file.reader(Charset.forName("UTF8")).use {
            when (clazz) {
                EditSegment::class.java ->{
                    val inputString = it.readText()
                    JsonHolder.json.decodeFromString(EditSegment.serializer(), inputString)
                }
                else ->{
                    MutationSerializer().read(it.readText())
                }
            } as T
        }
    }

    /**
     * A missing meta file means an empty list, so a fresh directory starts at size 0.
     */
    override fun readSize(): Int {
        val file = sizeFile()
        if (!file.exists()) return 0
        return file.reader().use {
            RWGson.gson.fromJson<Int>(it, Int::class.java)
        }
    }

    /**
     * Moves by renaming the file, so the source index has no file afterwards until something is
     * saved there.
     */
    override fun moveItem(fromIndex: Int, toIndex: Int) {
        itemFile(fromIndex).renameTo(itemFile(toIndex))
    }
}
