/*
 * Templates round-trip through one JSON array string in AppPrefs. save writes each template as an
 * object with the nine keys that load reads back, and load rebuilds the list from those objects.
 * save does not add the built-in default, and load falls back to the default only when nothing
 * usable is stored.
 */
package com.obmelix.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * The print template list kept in AppPrefs between syncs, as a JSON array.
 */
object UltraQueryTemplateCache {
    /**
     * The built-in template alone; it is always listed first.
     */
    fun defaultTemplates(): List<UltraQueryTemplate> = listOf(
        UltraQueryTemplate(name = "system_built_in_template", displayName = "系统模板(内置)", isSystem = true, isBuiltIn = true)
    )

    /**
     * A missing, unreadable or empty cache gives the default templates.
     */
    fun load(prefs: AppPrefs): List<UltraQueryTemplate> {
        // Any failure to parse the stored text, an exception in the JSONArray constructor, is
        // caught and gives the default list.
        val array = runCatching { JSONArray(prefs.cachedTemplatesJson) }.getOrNull() ?: return defaultTemplates()
        // Entries that are not objects are dropped. Missing keys take the org.json defaults: an
        // empty string, false or 0.
        val templates = (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // An entry with a blank name is dropped. A blank userId reads back as null, matching
            // save, which writes null as an empty string.
            UltraQueryTemplate(
                name = item.optString("name"),
                displayName = item.optString("displayName"),
                isSystem = item.optBoolean("isSystem"),
                userId = item.optString("userId").takeIf { it.isNotBlank() },
                isBuiltIn = item.optBoolean("isBuiltIn"),
                selectedSize = item.optString("selectedSize"),
                canvasWidth = item.optInt("canvasWidth"),
                canvasHeight = item.optInt("canvasHeight"),
                templateJson = item.optString("templateJson")
            ).takeIf { it.name.isNotBlank() }
        }
        return templates.ifEmpty { defaultTemplates() }
    }

    /**
     * Stores the list and records the time of this sync.
     */
    fun save(prefs: AppPrefs, templates: List<UltraQueryTemplate>) {
        val array = JSONArray()
        templates.forEach { template ->
            array.put(
                JSONObject()
                    .put("name", template.name)
                    .put("displayName", template.displayName)
                    .put("isSystem", template.isSystem)
                    .put("userId", template.userId.orEmpty())
                    .put("isBuiltIn", template.isBuiltIn)
                    .put("selectedSize", template.selectedSize)
                    .put("canvasWidth", template.canvasWidth)
                    .put("canvasHeight", template.canvasHeight)
                    .put("templateJson", template.templateJson)
            )
        }
        prefs.cachedTemplatesJson = array.toString()
        // The sync time is stamped even when the saved list is empty.
        prefs.lastTemplateSyncAtMs = System.currentTimeMillis()
    }
}
