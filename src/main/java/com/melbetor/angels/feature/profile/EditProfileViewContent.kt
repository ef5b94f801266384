/*
 * Draws the profile-editing screen into a column scope that the caller supplies. While `loading`
 * is true it shows a loading indicator. Otherwise it shows a scrollable form with a feedback line,
 * a round avatar with a gallery picker, display-name and description fields, and a save button.
 * All screen state lives in `MutableState` holders that the caller owns. Typing writes back to
 * `displayName` and `description`, and no other holder is written here. Photo, saving and feedback
 * changes happen through `doSave`, `doDeletePhoto` and the launcher's result handler, which are
 * not part of this class.
 */
package com.melbetor.angels.feature.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.Camera
import com.composables.icons.lucide.Lucide
import com.melbetor.angels.ui.screen.LoadingIndicator
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.fieldColors
import com.melbetor.angels.ui.theme.green
import com.melbetor.angels.ui.theme.red

/**
 * Holds only references and callbacks, so every read of a `.value` happens during composition.
 * When the caller changes any of these states, the parts of the screen that read them recompose.
 */
internal class EditProfileViewContent(
    private val padding: PaddingValues,
    private val isDarkTheme: Boolean,
    private val loading: MutableState<Boolean>,
    private val colors: SubColors,
    private val doSave: () -> Unit,
    private val feedback: MutableState<String?>,
    private val doDeletePhoto: () -> Unit,
    private val localPhotoPath: MutableState<String>,
    private val photoBase64: MutableState<String?>,
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val saving: MutableState<Boolean>,
    private val displayName: MutableState<String>,
    private val agentName: String,
    private val description: MutableState<String>,
) {
    /**
     * Called with the caller's column scope. All UI is emitted as children of that column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        scope.run {
            // While loading, none of the form is composed, so the fields cannot be edited and the
            // buttons cannot be tapped.
            if (loading.value) {
                LoadingIndicator(modifier = Modifier.padding(padding), isDarkTheme = isDarkTheme)
            } else {
                // The padding from `padding` is applied first, then 16dp of inner spacing.
                // `verticalScroll` keeps the form reachable when the keyboard or a small screen
                // cuts it off. A feedback message that starts with ✅ is coloured green; any other
                // message, for example "Save failed", is red.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // ── Feedback ──
                    feedback.value?.let { msg ->
                        Text(
                            msg,
                            color = if (msg.startsWith("✅")) green else red,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // This gap is composed only when a message exists, so a null `feedback`
                        // leaves no empty space above the avatar.
                        Spacer(Modifier.height(12.dp))
                    }

                    // ── Profile Photo ──
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        // Circular avatar with bottom-right camera button
                        Box(contentAlignment = Alignment.TopStart) {
                            // A local file path wins over the stored base64 photo
                            val photoSource =
                                localPhotoPath.value.ifBlank { photoBase64.value?.let { "b64:$it" } }
                            // When `localPhotoPath` is blank and `photoBase64` is "abc",
                            // `photoSource` is "b64:abc". When both are blank or null,
                            // `profilePainter` receives null.
                            Image(
                                painter = profilePainter(photoSource),
                                contentDescription = "Profile photo",
                                modifier = Modifier
                                    .size(100.dp)
                                    .clip(CircleShape)
                            )

                            // Camera button
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .size(30.dp)
                                    .clip(CircleShape)
                                    .clickable {
                                        // The `String` argument is a MIME filter. The picked
                                        // `Uri?` goes to whatever callback registered
                                        // `galleryLauncher`, never to this class.
                                        galleryLauncher.launch("image/*")
                                    },
                                shape = CircleShape,
                                color = colors.fg
                            ) {

                                // Centres the icon inside the 30dp circle that sits on the
                                // avatar's bottom-right corner.
                                Box(contentAlignment = Alignment.Center) {
                                    // The icon uses the inverse of the surface colours,
                                    // `colors.bg` on `colors.fg`, so it contrasts with the button
                                    // fill.
                                    Icon(
                                        Lucide.Camera,
                                        contentDescription = "Change photo",
                                        modifier = Modifier.size(16.dp),
                                        tint = colors.bg
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(4.dp))

                        // Status text
                        Text(
                            when {
                                // Either photo source gives the same hint; only the no-photo case
                                // changes the wording.
                                localPhotoPath.value.isNotBlank() -> "Tap to change"
                                photoBase64.value != null -> "Tap to change"
                                else -> "No photo — tap to add"
                            },
                            color = colors.muted,
                            fontSize = 11.sp
                        )

                        // Delete button
                        if (photoBase64.value != null) {
                            // The remove button depends on `photoBase64` alone. A freshly picked
                            // local file with no stored base64 shows "Tap to change" but offers no
                            // removal.
                            Spacer(Modifier.height(4.dp))
                            // Disabled while `saving` is true, so removal cannot start during a
                            // save.
                            TextButton(
                                onClick = doDeletePhoto,
                                enabled = !saving.value
                            ) {
                                Text("Remove photo", color = red, fontSize = 12.sp)
                            }
                        }
                    }

                    Spacer(Modifier.height(24.dp))

                    // The small muted label sits above the field rather than being the field's own
                    // label.
                    Text("Display Name", color = colors.muted, fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp))
                    // The agent name appears as a placeholder only while `displayName` is empty.
                    // It is never copied into the state, so saving an empty name keeps the value
                    // empty.
                    OutlinedTextField(
                        value = displayName.value,
                        onValueChange = { displayName.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(
                                agentName,
                                color = colors.muted
                            )
                        },
                        colors = fieldColors(isDarkTheme = isDarkTheme),
                        singleLine = true
                    )

                    Spacer(Modifier.height(16.dp))

                    Text("Description", color = colors.muted, fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp))
                    // The field grows from at least 100dp up to five visible lines. Beyond that
                    // the text scrolls inside the field instead of stretching the form.
                    OutlinedTextField(
                        value = description.value,
                        onValueChange = { description.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 100.dp),
                        placeholder = {
                            Text(
                                "Description",
                                color = colors.muted
                            )
                        },
                        colors = fieldColors(isDarkTheme = isDarkTheme),
                        singleLine = false,
                        maxLines = 5
                    )

                    Spacer(Modifier.height(24.dp))

                    // Disabled while `saving` is true, so repeated taps cannot call `doSave` again
                    // before the current save finishes.
                    Button(
                        onClick = doSave,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !saving.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.fg,
                            contentColor = colors.bg
                        )
                    ) {
                        // The spinner replaces the label inside the same fixed 48dp button, so the
                        // layout does not jump when saving starts or ends.
                        if (saving.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                "Save Changes",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
