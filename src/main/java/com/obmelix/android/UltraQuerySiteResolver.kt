/*
 * Converts between user-entered site text and API base URLs, mapping known aliases forward for
 * requests and back for display.
 */
package com.obmelix.android

object UltraQuerySiteResolver {
    // Known site aliases mapped to their API base URLs
    private val aliasMap = linkedMapOf(
        "找机汇" to "https://api.shoujipaotui.com",
        "验机宝" to "https://api.shoujipaotui.com",
        "虎哥" to "https://api.imei.top"
    )

    fun defaultDomain(): UltraQueryResolvedDomain = resolveInput("验机宝")

    fun resolveInput(input: String): UltraQueryResolvedDomain {
        val trimmed = input.trim()
        if (trimmed.isBlank()) {
            return UltraQueryResolvedDomain("", "")
        }

        // Unknown text is taken as the URL itself, so any input passes through with only a
        // trailing slash removed.
        val mapped = aliasMap[trimmed]
        val fullUrl = (mapped ?: trimmed).trim().removeSuffix("/")
        val showUrl = trimmed.removeSuffix("/")

        return UltraQueryResolvedDomain(fullUrl, showUrl)
    }

    fun toDisplayInput(showDomainUrl: String, fullDomainUrl: String): String {
        val show = showDomainUrl.trim()
        // A stored display text wins; otherwise the mapped URL maps back to an alias, and the
        // shared URL always returns 验机宝, never 找机汇.
        if (show.isNotBlank()) return show

        val full = fullDomainUrl.trim().removeSuffix("/")
        return when (full) {
            "https://api.shoujipaotui.com" -> "验机宝"
            "https://api.imei.top" -> "虎哥"
            else -> fullDomainUrl.trim().removeSuffix("/")
        }
    }

    /**
     * Checks only a case-sensitive scheme prefix.
     */
    fun isHttpUrl(url: String): Boolean {
        return url.startsWith("http://") || url.startsWith("https://")
    }
}
