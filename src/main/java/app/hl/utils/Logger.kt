/*
 * Several names map to each of four android.util.Log levels: d, debug, logDebug and log write at
 * debug; i and info write at info; w, warn, warning and logWarning write at warning; e and error
 * write at error. Each method passes its tag and message on unchanged.
 */
package app.hl.utils

import android.util.Log

/**
 * The app's one logger: a tag and a message, written through android.util.Log.
 */
object Logger {
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    fun debug(tag: String, msg: String) { Log.d(tag, msg) }
    fun logDebug(tag: String, msg: String) { Log.d(tag, msg) }
    fun log(tag: String, msg: String) { Log.d(tag, msg) }
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun info(tag: String, msg: String) { Log.i(tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg) }
    fun warn(tag: String, msg: String) { Log.w(tag, msg) }
    fun warning(tag: String, msg: String) { Log.w(tag, msg) }
    fun logWarning(tag: String, msg: String) { Log.w(tag, msg) }
    fun e(tag: String, msg: String) { Log.e(tag, msg) }
    fun error(tag: String, msg: String) { Log.e(tag, msg) }
}
