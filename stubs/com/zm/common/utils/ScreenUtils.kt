// Replacement of the maker's common library: dp to pixels.
package com.zm.common.utils

import com.zm.common.BaseApplication
import kotlin.math.roundToInt

object ScreenUtils {
    fun dpToPxInt(dp: Float): Int = (dp * BaseApplication.app.resources.displayMetrics.density).roundToInt()
}
