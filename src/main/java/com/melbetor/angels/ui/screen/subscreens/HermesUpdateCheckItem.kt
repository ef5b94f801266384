/*
 * Draws the Check for Updates card as a LazyItemScope extension: an instance is built with its
 * inputs and then called inside a lazy list item. The button is enabled only when the version
 * response reports running, and its click goes through HermesUpdateViewCheckAction with the view
 * model, the agent name and showCheckOutput. The output panel appears once that shared flag is set
 * and a check result exists. It picks output or error text based on the result's success flag and
 * colours it to match.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.HermesCheckResponse
import com.melbetor.angels.data.HermesVersionResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.gray100
import com.melbetor.angels.ui.theme.gray900
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Holds everything the update card needs. showCheckOutput is shared MutableState, so the output
 * panel's visibility lives outside this object.
 */
internal class HermesUpdateCheckItem(
    private val colors: SubColors,
    private val hermesVersion: HermesVersionResponse?,
    private val checkResult: HermesCheckResponse?,
    private val isDarkTheme: Boolean,
    private val viewModel: AgentViewModel,
    private val name: String,
    private val showCheckOutput: MutableState<Boolean>,
) {
    /** Check for Updates card with its output */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The card is filled with colors.card while the button uses colors.surface, so the two are
        // drawn in different colours.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = colors.card,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "Check for Updates",
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // A null version response counts as not running, so the button stays disabled
                // until a version response arrives with running set to true.
                Button(
                    onClick = HermesUpdateViewCheckAction(viewModel, name, showCheckOutput),
                    enabled = hermesVersion?.running == true,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.surface,
                        contentColor = colors.fg,
                    ),
                ) {
                    Text("Check for Updates")
                }
                // The panel needs both the toggle and a result; a toggle set before any result
                // arrives shows nothing.
                if (showCheckOutput.value && checkResult != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // heightIn caps the panel at 200.dp, and longer text scrolls inside the Text's
                    // own verticalScroll instead of stretching the card. That scroll state is
                    // remembered only while the panel is shown, so hiding and reshowing it starts
                    // again at the top. The background is gray900 in the dark theme and gray100
                    // otherwise.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 200.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = if (isDarkTheme) gray900 else gray100,
                    ) {
                        // On failure the error text is preferred, but a blank error falls back to
                        // output so partial output is still shown.
                        val text = if (checkResult.success) {
                            checkResult.output
                        } else {
                            // For example, success false with error "" and output "partial log"
                            // shows "partial log" in red.
                            checkResult.error.ifBlank { checkResult.output }
                        }
                        // When both sources are blank, "(no output)" keeps the panel from
                        // rendering empty.
                        Text(
                            text = text.ifBlank { "(no output)" },
                            modifier = Modifier
                                .padding(12.dp)
                                .verticalScroll(rememberScrollState()),
                            color = if (checkResult.success) colors.fg else red,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}
