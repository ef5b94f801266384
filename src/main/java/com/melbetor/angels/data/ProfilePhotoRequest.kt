/*
 * Serializable body wrapping a single photo string field.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePhotoRequest(val photo: String)
