package com.melbetor.angels.feature.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.Red
import com.melbetor.angels.viewmodel.AgentViewModel
import java.io.File

@Composable
internal fun ProfileDialogContent(
    colors: SubColors,
    onDismiss: () -> Unit,
    photoPath: MutableState<String>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    viewModel: AgentViewModel,
    agentName: String,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "Profile Photo",
            color = colors.fg,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(20.dp))

        // Reading photoPath.value here makes this image recompose whenever the path is set; keyed on
        // the file's modification time, a new photo stored under the same path is decoded again.
        Image(
            painter = key(File(photoPath.value).lastModified()) { profilePainter(photoPath.value) },
            contentDescription = "Profile photo",
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape),
        )

        Spacer(Modifier.height(24.dp))

        // Choose from Gallery
        Button(
            onClick = { galleryLauncher.launch("image/*") },
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.fg,
                contentColor = colors.bg,
            ),
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) {
            Text("Choose from Gallery")
        }

        // Remove Photo (only if photo exists)
        if (photoPath.value.isNotBlank()) {
            // The spacer sits inside the check, so no gap is left when the button is hidden.
            Spacer(Modifier.height(8.dp))
            // Remove deletes the stored path in the view model and also clears the shared state, so
            // the image and this button update at once without waiting on the view model.
            OutlinedButton(
                onClick = {
                    viewModel.deleteProfilePhoto(agentName)
                    photoPath.value = ""
                },
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Red,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("Remove Photo")
            }
        }

        Spacer(Modifier.height(12.dp))

        // Cancel / Save
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Cancel", color = colors.muted)
        }
        Spacer(Modifier.height(4.dp))
        // The picked photo is already stored by the picker, so Save only closes the dialog.
        TextButton(
            onClick = {
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Save", color = colors.fg, fontWeight = FontWeight.Bold)
        }
    }
}
