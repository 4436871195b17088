/*
 * A tab, identified by the title that templates are matched against.
 */
package com.jl.module_camera.core.data.template

data class TitleInfo(val title: String) : java.io.Serializable
