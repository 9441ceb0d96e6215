/*
 * Reports a tap as repeated when it comes within 500 ms of the last accepted tap, and a rejected
 * tap does not restart that window.
 */
package com.cyrafen.helpers

import android.os.SystemClock

object HelperManager {
    private var mLastClickTime: Long = 0

    fun isCrazyTesterClickDetected() : Boolean{
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return true
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        return false
    }
}
