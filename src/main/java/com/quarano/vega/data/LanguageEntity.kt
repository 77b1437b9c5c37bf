/*
 * Holds one language's id plus its origin, international and ISO 639 names.
 */
package com.quarano.vega.data

data class LanguageEntity(
    val id: Int,
    val originName: String,
    val internationalName: String,
    val nameInIso639: String
)
