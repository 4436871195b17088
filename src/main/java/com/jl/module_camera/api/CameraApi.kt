/*
 * Pages through the templates in the templates.json asset, which is parsed once on first use, and
 * remembers per tab title the last page it returned so load-more calls continue from there.
 */
package com.jl.module_camera.api

import com.jl.module_camera.core.data.template.TemplateInfo
import com.jl.module_camera.core.data.template.TitleInfo
import com.zm.common.BaseApplication
import org.json.JSONArray

object CameraApi {
    private val templates by lazy {
        val json = JSONArray(BaseApplication.app.assets.open("templates.json").reader().use { it.readText() })
        List(json.length()) { i ->
            val o = json.getJSONObject(i)
            TemplateInfo(o.getString("title"), o.getString("subTitle"), o.getString("templateName"), o.getString("resultUrl"))
        }
    }

    private val pages = mutableMapOf<String, Int>()

    /** One page of the tab's templates: the first when refresh is true, else the one after the last returned. */
    fun loadMainData(titleInfo: TitleInfo, pageSize: Int, refresh: Boolean): List<TemplateInfo> {
        val page = if (refresh) 0 else (pages[titleInfo.title] ?: -1) + 1
        val list = templates.filter { it.title == titleInfo.title }.drop(page * pageSize).take(pageSize)
        // A page past the end is not stored, so with pageSize 10 and 11 templates page 1 returns
        // one item, then page 2 returns nothing and the stored page stays 1.
        if (refresh || list.isNotEmpty()) {
            pages[titleInfo.title] = page
        }
        return list
    }
}
