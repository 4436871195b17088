// Replacement of the maker's common library: debug logging under a tag.
package com.zm.common.utils

import android.util.Log

object LogUtils {
    fun tag(tag: String) = Logger(tag)

    class Logger(private val tag: String) {
        fun d(msg: String?) = Log.d(tag, msg.toString())
    }
}
