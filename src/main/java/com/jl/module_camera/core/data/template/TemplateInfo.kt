/*
 * One template entry, Serializable so it can travel as an Intent extra.
 */
package com.jl.module_camera.core.data.template

import java.io.Serializable

data class TemplateInfo(
    val title: String?,
    val subTitle: String?,
    val templateName: String?,
    val resultUrl: String?
) : Serializable
