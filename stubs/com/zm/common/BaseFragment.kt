// Replacement of the maker's common library: onFragmentFirstVisible runs at the first onResume.
package com.zm.common

import androidx.fragment.app.Fragment
import com.zm.common.router.KueRouter

open class BaseFragment : Fragment() {
    val router = KueRouter
    private var visibleBefore = false

    open fun onFragmentFirstVisible() {}

    override fun onResume() {
        super.onResume()
        if (!visibleBefore) {
            visibleBefore = true
            onFragmentFirstVisible()
        }
    }
}
