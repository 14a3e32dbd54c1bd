/*
 * Wraps the app details that setup reads settings from.
 */
package com.evdetor.mobile.lib.model.experiences

class ExperienceClub(val app_details: ExperienceAppDetails)
