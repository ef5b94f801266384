package com.melbetor.angels.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one chat attachment as an image preview or as a file line with an icon, name and size.
@Composable
private fun AttachmentItem(
    att: ChatAttachment,
    isDarkTheme: Boolean,
    imageTint: Color,
    mutedTint: Color
) {
    if (att.mime.startsWith("image/")) {
        val context = androidx.compose.ui.platform.LocalContext.current
        // Keyed on att.path, so a different attachment starts again from null and shows the
        // placeholder until its own image loads.
        var imageBitmap by androidx.compose.runtime.remember(att.path) { mutableStateOf<android.graphics.Bitmap?>(null) }

        // Lazy load image from backend
        androidx.compose.runtime.LaunchedEffect(att.path) {
            // Any failure, whether network, HTTP or I/O, is swallowed and leaves the bitmap null,
            // so the placeholder icon stays.
            try {
                val settings = com.melbetor.angels.data.Settings(context)
                val servers = settings.servers
                // With no server configured, no request is made and the placeholder remains.
                if (servers.isEmpty()) return@LaunchedEffect
                // Only the first configured server is asked for the file.
                val server = servers.first()
                // Trimming trailing slashes keeps a base ending in "/" from producing
                // "//api/files".
                val url = java.net.URL("${server.url.trimEnd('/')}/api/files/${att.path}")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer ${server.apiKey}")
                // Timeouts are in milliseconds: 5 s to connect, 10 s to read.
                conn.connectTimeout = 5000
                conn.readTimeout = 10000
                val bytes = conn.inputStream.use { it.readBytes() }
                // decodeByteArray returns null for bytes it cannot decode, which again leaves the
                // placeholder.
                imageBitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) {
                // ignore
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 180.dp)
                .clip(RoundedCornerShape(8.dp)),
            color = if (isDarkTheme) MaterialTheme.colorScheme.surface else Color(0xFFF5F5F5),
            shape = RoundedCornerShape(8.dp)
        ) {
            // Reading the delegated state into a local val lets the null check smart-cast it for
            // the call below.
            val currentBitmap = imageBitmap
            if (currentBitmap != null) {
                Image(
                    bitmap = currentBitmap.asImageBitmap(),
                    contentDescription = att.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit
                )
            } else {
                // The placeholder has a fixed 120 dp height so the card keeps a size before the
                // image arrives, within the 180 dp cap.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Image,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = mutedTint
                    )
                }
            }
        }
    } else {
        // File preview card
        val rowBgColor = if (isDarkTheme) MaterialTheme.colorScheme.surfaceVariant else Color(0xFFF0F0F0)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(rowBgColor)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The icon is picked by MIME prefix; any type not listed gets the generic file icon.
            val fileIcon = when {
                att.mime.startsWith("audio/") -> Icons.Filled.AudioFile
                att.mime.startsWith("video/") -> Icons.Filled.Videocam
                att.mime.startsWith("text/") -> Icons.Filled.Description
                else -> Icons.Filled.InsertDriveFile
            }

            Icon(
                imageVector = fileIcon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = imageTint
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Weight 1 gives the text column the width left after the icon, so long names are cut
            // with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = att.name,
                    fontSize = 12.sp,
                    color = imageTint,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The size line is shown only for a positive size.
                if (att.size > 0) {
                    Text(
                        text = formatBytes(att.size),
                        fontSize = 10.sp,
                        color = mutedTint
                    )
                }
            }
        }
    }
}
