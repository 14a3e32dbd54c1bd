/*
 * Lists the point event kinds NORMAL, PAUSE and RESUME.
 */
package com.evdetor.mobile.core.database.schema

enum class EventType {
  NORMAL,
  PAUSE,
  RESUME
}
