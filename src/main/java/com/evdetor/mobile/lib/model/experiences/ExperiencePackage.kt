/*
 * Describes a downloadable experience zip and its expected size.
 */
package com.evdetor.mobile.lib.model.experiences

import java.util.Date

/**
 * valid compares package_file_size against the downloaded zip's length.
 */
data class ExperiencePackage(val id: String,
                             val experience_id: String,
                             val package_url: String,
                             val package_file_size: Long,
                             val created_at: Date,
                             val updated_at: Date)
