package com.obdaro.mlndata.content

import org.json.JSONArray

data class Category(val id: String, val name: String)

/**
 * The loaded app's front-page categories.
 */
class ContentRetriever {
    var categories: List<Category> = emptyList()
        private set

    /** Categories marked hidden are left out unless [includeHidden]. */
    fun setCategories(json: String, includeHidden: Boolean) {
        val array = JSONArray(json)
        // A missing hidden flag counts as visible. An entry without id or name throws
        // JSONException, and the previous categories are kept.
        categories = (0 until array.length()).map { array.getJSONObject(it) }
            .filter { includeHidden || !it.optBoolean("hidden") }
            .map { Category(it.getString("id"), it.getString("name")) }
    }
}
