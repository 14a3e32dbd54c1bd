/*
 * Carries the full ExperienceResponse type for Gson serialization in saveResponse.
 */
package com.evdetor.mobile.lib.model.experiences

import com.google.gson.reflect.TypeToken

class ExperienceResponseType : TypeToken<ExperienceResponse>()
