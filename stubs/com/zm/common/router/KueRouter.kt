// Replacement of the maker's common library: starts a route as an Intent with the path as its data.
package com.zm.common.router

import android.content.Intent
import android.net.Uri
import com.zm.common.BaseApplication
import java.io.Serializable

object KueRouter {
    fun push(path: String, params: Map<String, Any>) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        params.forEach { (key, value) -> intent.putExtra(key, value as Serializable) }
        BaseApplication.app.startActivity(intent)
    }
}
