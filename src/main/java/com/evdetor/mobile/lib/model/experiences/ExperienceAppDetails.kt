/*
 * Android settings list taken from a club's app details.
 */
package com.evdetor.mobile.lib.model.experiences

class ExperienceAppDetails(val settings_android: List<ExperienceSetting>)
