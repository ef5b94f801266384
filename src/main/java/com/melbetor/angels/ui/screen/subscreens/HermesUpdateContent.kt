/*
 * Renders a two-step panel for one agent: a button that asks the view model to rebuild the Hermes
 * image, then two buttons that recreate this agent's container or all containers. The panel only
 * reads the isBuilding and buildOk states it is handed and never writes them, so every enabled
 * flag, label and status line follows whatever values they hold at each recomposition. Step 2
 * unlocks only once buildOk is true and no build is running.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melbetor.angels.data.HermesVersionResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.green
import com.melbetor.angels.ui.theme.red
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Per-agent "Update Hermes" flow.
 *
 * Hermes is baked into the shared image and the container is read-only, so updating spans two steps:
 *   1. Rebuild the image.
 *   2. Recreate the container(s) on the rebuilt image.
 * Until a build succeeds, the recreate buttons stay disabled: recreating before the image has been
 * rebuilt would just restart the angel on the same Hermes version.
 */
internal class HermesUpdateContent(
    private val colors: SubColors,
    private val hermesVersion: HermesVersionResponse?,
    private val viewModel: AgentViewModel,
    private val name: String,
    private val isBuilding: MutableState<Boolean>,
    private val buildOk: MutableState<Boolean?>,
) {
    /**
     * As an invoke operator, an instance is called like a composable function, so callers write
     * content() inside their own composable scope.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Update Hermes (rebuild image)", color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text(
                "Hermes is baked into the shared image and the container is read-only, so updating takes two steps: (1) rebuild the image, then (2) recreate the container(s).",
                color = colors.muted, fontSize = 10.sp, lineHeight = 14.sp,
            )

            Spacer(Modifier.height(12.dp))
            Text("Step 1 — Update the image", color = colors.fg, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            // Step 1 needs three things: no build in progress, a non-null version response, and
            // that response reporting running. A null hermesVersion or running = false leaves the
            // button disabled.
            Button(
                onClick = { viewModel.rebuildHermesImage(name) },
                enabled = !isBuilding.value && hermesVersion != null && hermesVersion.running,
                colors = ButtonDefaults.buttonColors(containerColor = colors.surface, contentColor = colors.fg),
            ) {
                // The label switches on isBuilding alone, so it reads "Updating…" for as long as
                // the caller keeps that state true.
                Text(if (isBuilding.value) "Updating…" else "Update image")
            }
            // A null buildOk means there is no result to report, so this line stays hidden. While
            // a build runs it is also hidden, so an earlier result does not show next to
            // "Updating…". True shows the green success line and false shows the red failure line.
            if (buildOk.value != null && !isBuilding.value) {
                Spacer(Modifier.height(6.dp))
                Text(
                    if (buildOk.value == true) "✅ Image rebuilt — now run Step 2 to apply it." else "⚠️ Build failed (see log below).",
                    color = if (buildOk.value == true) green else red,
                    fontSize = 11.sp,
                )
            }

            Spacer(Modifier.height(16.dp))
            Text("Step 2 — Apply to containers", color = colors.fg, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both recreate buttons share one rule: buildOk must be exactly true, not merely
                // non-null, and no build may be running. So a failed build (false) keeps them
                // disabled.
                OutlinedButton(
                    onClick = { viewModel.recreateAgentContainer(name) },
                    enabled = buildOk.value == true && !isBuilding.value,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.fg),
                ) {
                    Text("Recreate this")
                }
                // The view model gets this agent's name here too, even though the action covers
                // all containers.
                OutlinedButton(
                    onClick = { viewModel.recreateAllAgentContainers(name) },
                    enabled = buildOk.value == true && !isBuilding.value,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.fg),
                ) {
                    Text("Recreate all")
                }
            }
            // This hint shows exactly when Step 2 is disabled and no build is running, that is
            // when buildOk is null or false. During a build, neither the buttons nor this hint are
            // available.
            if (buildOk.value != true && !isBuilding.value) {
                Spacer(Modifier.height(6.dp))
                Text("Available after a successful rebuild — recreating without rebuilding would just restart the angel on the same Hermes version.", color = colors.muted, fontSize = 10.sp, lineHeight = 14.sp)
            }
        }
    }
}
