/*
 * Abstract task contract: subclasses run work, expose and receive a result, and prepare against a
 * node; cancellation handling is optional.
 */
package app.coroutines.queue

import kotlinx.coroutines.internal.m_2
import kotlinx.coroutines.internal.y_2

internal abstract class ResumableTask : m_2(){
	abstract fun execute()
	abstract fun getResult(): Any?
	abstract fun complete(result: TaskResult<*>)
	abstract fun tryPrepare(node: m_2.c_2): y_2?
	open fun onCancelled() {}
}
