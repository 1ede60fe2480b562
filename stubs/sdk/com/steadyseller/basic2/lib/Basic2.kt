// Stand-in for the basic2 WebView app library's entry point (com.steadyseller.basic2.lib.Basic2).
package com.steadyseller.basic2.lib

import android.content.Context
import android.content.pm.ApplicationInfo
import com.steadyseller.basic2.utils.Debug

object Basic2 {
    /** Turns the library's internal log on for debuggable builds. */
    fun initialize(context: Context) {
        Debug.IS_DEBUG_INTERNAL_LOG = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }
}
