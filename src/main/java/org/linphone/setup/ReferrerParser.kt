package org.linphone.setup

class ReferrerParser(referrer: String?) {

    companion object {
        const val DOMAIN = "domain"
        const val EXTENSION = "ext"
        const val PASSWORD = "password"
    }

    /**
     * A null referrer gives an empty map, a pair without '=' gets an empty value, and a repeated
     * key keeps its last value.
     */
    val data: Map<String, String>

    init {
        // "key=value" pairs joined by '&'; entries with an empty key are dropped
        data = referrer
            ?.split("&")
            .orEmpty()
            .map { it.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } } }
            .toMap()
            .filterNot { it.key.isEmpty() }
    }

}
