/*
 * Base contract that turns an input into a launch Intent and turns the returned code and Intent
 * into a typed output.
 */
package contract

import android.content.Context
import android.content.Intent

abstract class ActivityContract<I : Any?, O : Any?> {

    abstract fun createIntent(context: Context, input: I): Intent

    /**
     * A non-null answer lets a caller skip launching; the default null gives no shortcut.
     */
    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null

    class SynchronousResult<T : Any?>(val value: T)

    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
