/*
 * Renders a chat's title row, with a small avatar for the named agent beside the name and, while a
 * reply is pending, a typing label. The avatar comes from the photo path the view model gives for
 * this name. The loading flag is read from shared State.
 */
package com.melbetor.angels.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.feature.profile.profilePainter
import com.melbetor.angels.viewmodel.AgentViewModel

@Composable
internal fun ChatHeader(
    viewModel: AgentViewModel,
    name: String,
    chatFg: Color,
    accent: Color,
    isLoading: State<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The photo path is looked up on every recomposition and turned into a painter by
        // profilePainter. A 14dp corner radius on a 28dp box clips the avatar into a full circle.
        Image(
            painter = profilePainter(viewModel.getProfilePhotoPath(name)),
            contentDescription = name,
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(14.dp)),
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text(name, color = chatFg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Reading isLoading.value inside composition makes this row recompose whenever the
            // flag flips, so the label shows and hides with no new arguments.
            if (isLoading.value) {
                Text("typing...", color = accent, fontSize = 11.sp)
            }
        }
    }
}
