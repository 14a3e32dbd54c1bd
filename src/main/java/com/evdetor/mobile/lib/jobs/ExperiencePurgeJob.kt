/*
 * Deletes expired experiences over two runs. The first run flags an expired experience for purge,
 * a later run deletes its directory, and an experience that is no longer expired has its flag
 * cleared.
 */
package com.evdetor.mobile.lib.jobs

import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.lib.model.experiences.Experience

class ExperiencePurgeJob : RWAsyncJob() {
    val expiredExperiences = mutableListOf<Experience>()
    var currentExpired: Boolean = false

    override fun doWork() {
        val directory = Experience.makeExperiencesDestination()
        directory.listFiles()?.forEach { file ->
            val current = Experience.load(file.name)

            val purged = current?.experience?.let {
                if (!current.expired) {
                    it.purge = false
                    false
                }
                else if (it.purge == true) {
                    file.deleteRecursively()
                    true
                }
                else {
                    it.purge = true
                    false
                }
            } ?: false

            // Expired experiences are collected even if deleted in this run. currentExpired is set
            // when one of them is Experience.current.
            if (current != null && current.expired) {
                expiredExperiences += current.experience
                if (current.experience.id == Experience.current?.id) {
                    currentExpired = true
                }
            }
        }
    }
}
