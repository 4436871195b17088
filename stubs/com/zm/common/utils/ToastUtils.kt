// Replacement of the maker's common library: a short Toast.
package com.zm.common.utils

import android.widget.Toast
import com.zm.common.BaseApplication

object ToastUtils {
    fun toast(msg: String) {
        Toast.makeText(BaseApplication.app, msg, Toast.LENGTH_SHORT).show()
    }
}
