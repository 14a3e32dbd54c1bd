/*
 * Async job carrying an operation tag, a method name and a float value.
 */
package app.jobs2

import com.evdetor.mobile.core.async.jobs.RWAsyncJob

class OperationJob(val opTag: String, private val method: String, val value: Float) : RWAsyncJob()
