/*
 * Shows the list fragment for the 精选 tab as the whole content view, adding it only on a fresh
 * start because after recreation the fragment manager restores it.
 */
package com.jl.module_camera

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jl.module_camera.core.data.template.TitleInfo

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, HomeListFragment(TitleInfo("精选")))
                .commit()
        }
    }
}
