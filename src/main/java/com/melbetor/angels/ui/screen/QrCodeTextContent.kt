/*
 * Returns a composable that shows the pairing code as centered, scrollable monospace text, or a
 * gray waiting message while no code is present.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.QrCodeResponse
import com.melbetor.angels.ui.theme.gray500
import com.melbetor.angels.ui.theme.white

/**
 * A null response and a null qrCode both lead to the fallback message, and that case also gets
 * gray color, 13sp text and 20sp line height, while a present code uses white, 14sp and 18sp.
 * Padding comes before verticalScroll, so the 16dp inset stays outside the scrolled area.
 */
internal fun QrCodeTextContent(data: QrCodeResponse?): (@Composable () -> Unit) = { val text = data?.qrCode ?: "No QR code available yet.\n\nWait for the agent to restart and\ngenerate a pairing code.\n\nTry again in a few seconds."
Text(
    text = text,
    modifier = Modifier
        .padding(16.dp)
        .verticalScroll(rememberScrollState()),
    color = if (data?.qrCode != null) white else gray500,
    fontSize = if (data?.qrCode != null) 14.sp else 13.sp,
    fontFamily = FontFamily.Monospace,
    textAlign = TextAlign.Center,
    lineHeight = if (data?.qrCode != null) 18.sp else 20.sp
) }
