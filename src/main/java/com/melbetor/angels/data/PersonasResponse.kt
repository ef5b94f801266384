/*
 * Decodes persona lists by language; a missing language decodes as an empty list.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class PersonasResponse(
    val en: List<PersonaInfo> = emptyList(),
    val pt: List<PersonaInfo> = emptyList(),
)
