// Stand-in for the basic2 library's logger (com.steadyseller.basic2.utils.Debug).
package com.steadyseller.basic2.utils

import android.util.Log

object Debug {
    @JvmField
    var IS_DEBUG_INTERNAL_LOG = false

    fun printLog(msg: String) = printLog("Debug", msg)

    fun printLog(tag: String, msg: String) {
        if (IS_DEBUG_INTERNAL_LOG) Log.d(tag, msg)
    }
}
