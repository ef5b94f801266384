package com.melbetor.angels.ui.theme

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * A Liquid-Glass container: the wallpaper is blurred and shows through softly, topped
 * with a translucent tint so content stays readable. Falls back to a plain tint box on
 * pre-API-31 (where RenderEffect isn't available). The wallpaper is cropped like a wallpaper.
 */
@Composable
fun GlassBox(
    wallpaper: ImageBitmap?,
    tint: Color,
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    content: @Composable BoxScope.() -> Unit,
) {
    // Clipping here also confines the blurred wallpaper, whose blur spreads past its bounds, to
    // the shape.
    Box(modifier.clip(shape)) {
        // Blur only takes effect from API 31, so older devices skip the wallpaper rather than show
        // it sharp.
        if (wallpaper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Image(
                bitmap = wallpaper,
                contentDescription = null,
                modifier = Modifier.matchParentSize().blur(24.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Box(Modifier.matchParentSize().background(tint)) // translucent tint over the wallpaper
        // Drawn last so content sits above both the wallpaper and the tint.
        content()
    }
}
