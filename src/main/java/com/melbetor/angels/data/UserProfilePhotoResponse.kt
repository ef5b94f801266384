/*
 * Serializable success flag and photo string; photo defaults to empty when absent.
 */
package com.melbetor.angels.data

import kotlinx.serialization.Serializable

@Serializable data class UserProfilePhotoResponse(val success:Boolean, val photo:String="")
