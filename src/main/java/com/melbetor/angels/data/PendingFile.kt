/*
 * Describes a file by Uri, name, MIME type and size; size is zero unless given.
 */
package com.melbetor.angels.data

import android.net.Uri

data class PendingFile(
    val uri: Uri,
    val name: String,
    val mimeType: String,
    val size: Long = 0
)
