/*
 * Joins a stored troute with its metadata so that each editable field appears as its original
 * value paired with any pending edit from the metadata keys. loadFromDB is the only way to build
 * one, and it returns null when TrouteDao finds no troute for the id.
 */
package com.evdetor.mobile.lib.model.troutes

import com.evdetor.mobile.core.model.TrouteStatus
import app.database.TrouteDao
import logging.Logger2

class TrouteUploadInfo private constructor(
    // Troute
    val troute: Troute,
    // The metadata on the troute
    val meta: TrouteMetadata,
    val localId: TrouteLocalId,
)
{

    /**
     * new is null when no edit is pending, and newOrOld then falls back to old.
     */
    class Updatable<T>(val old: T, private val newValue: T) {
        val new: T
            get() = newValue
        val newOrOld: T
            get() = newValue ?: old
    }

    companion object {
        fun loadFromDB(localId: TrouteLocalId): TrouteUploadInfo? {
            Logger2.debug("loadFromDB: lId ${localId.value}")

            val troute = TrouteDao.findById(localId)

            return if (troute != null) {
                Logger2.debug("loadFromDB: loaded $troute")

                // Passing the troute's stored JSON avoids a second read; when it is null,
                // TrouteMetadata loads it from TrouteDao itself.
                val meta = TrouteMetadata(trouteLId = localId, rawJson = troute.rawMetadata)
                TrouteUploadInfo(
                    troute = troute,
                    meta = meta,
                    localId = localId,
                )
            } else null
        }
    }

    // From troute
    val remoteId: TrouteRemoteId? = troute.id
    val status: TrouteStatus = troute.status
    val circumference: Double = troute.wheelCircumference

    // From meta
    val isAutoSave: Boolean = meta.autoSave.value != null

    /**
     * Both values come from metadata, so old is null unless an original description was saved
     * there.
     */
    val description = Updatable(meta.originalDescription.value, meta.updatedDescription.value)

    val visibility = Updatable(troute.visibility, meta.updatedVisibility.value)

    val name = Updatable(troute.name, meta.updatedTitle.value)

    val gearId = Updatable(troute.gear?.id ?: troute.gearId, meta.updatedGearId.value)
}
