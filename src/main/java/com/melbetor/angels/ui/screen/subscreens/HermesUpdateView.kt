/*
 * Builds the Hermes update screen. HermesUpdateView keeps the latest version, check result and
 * build status in remembered state, and refreshes only the pieces that each new data map carries.
 * It then gives those values and state holders to HermesUpdateViewListContent, which fills the
 * LazyColumn. The section helpers below wrap the item classes (version card, check item, build
 * content and build log) so list item content can call them. Several sections get the same
 * MutableState holders, so any section reading a holder recomposes when its value changes.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbetor.angels.data.HermesCheckResponse
import com.melbetor.angels.data.HermesVersionResponse
import com.melbetor.angels.data.ImageBuildStatusResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Hermes version, update check, image rebuild with its live log, and container recreate. It gets
 * the whole screen map: the check and the build polls publish no version ("data" is null), so the
 * last version, check result and build status seen are kept here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HermesUpdateView(name: String, data: Map<String, Any?>, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    val c = subColors(isDarkTheme)
    // Starts null and is written only by the effect below, and only with a non-null value. A later
    // map without a version therefore leaves the last one on screen.
    val hermesVersion = remember { mutableStateOf<HermesVersionResponse?>(null) }
    val checkResult = remember { mutableStateOf<HermesCheckResponse?>(null) }
    // Whether the check output is shown. The holder itself goes to the check section, so that
    // section can read and write it.
    val showCheckOutputState = remember { mutableStateOf(false) }
    val isBuildingState = remember { mutableStateOf(false) }
    // Null means no build result is known yet; otherwise it holds the build status's ok flag.
    val buildOkState = remember { mutableStateOf<Boolean?>(null) }
    // Build log text, empty until the first build status arrives.
    val buildLogState = remember { mutableStateOf("") }
    // Keyed on the map, so it reruns whenever a different map arrives. Each safe cast gives null
    // when the key is missing or holds another type, and ?.let then skips that field. For example,
    // a build poll carrying only buildStatus updates the three build states and leaves the version
    // and check result as they were.
    LaunchedEffect(data) {
        (data["data"] as? HermesVersionResponse)?.let { hermesVersion.value = it }
        (data["checkResult"] as? HermesCheckResponse)?.let { checkResult.value = it }
        (data["buildStatus"] as? ImageBuildStatusResponse)?.let {
            // All three build fields are copied from one status object, so the running flag,
            // result and log always describe the same poll.
            isBuildingState.value = it.running
            buildOkState.value = it.ok
            buildLogState.value = it.log
        }
    }
    // Version and check result are passed as current values, but the other four as holders, so the
    // list content is rebuilt with fresh values on every recomposition of this function.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Hermes — $name", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
            navigationIcon = { HermesUpdateBackButton(onBack, c)() },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bg, titleContentColor = c.fg),
        )
    }, containerColor = c.bg) { p ->
        LazyColumn(
            Modifier.fillMaxSize().padding(p),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = HermesUpdateViewListContent(
                c, hermesVersion.value, checkResult.value, isDarkTheme, viewModel, name,
                showCheckOutputState, isBuildingState, buildOkState, buildLogState,
            ),
        )
    }
}

@Composable
internal fun LazyItemScope.HermesUpdateViewHeader(c: SubColors, hermesVersion: HermesVersionResponse?) {
    // Invokes the version item with this item scope, which is why this helper is an extension of
    // LazyItemScope.
    HermesUpdateVersionItem(c, hermesVersion)(this)
}

@Composable
internal fun LazyItemScope.HermesUpdateViewCheckSection(
    c: SubColors, hermesVersion: HermesVersionResponse?, checkResult: HermesCheckResponse?, isDarkTheme: Boolean,
    viewModel: AgentViewModel, name: String, showCheckOutputState: MutableState<Boolean>,
) {
    // with makes the check item the receiver, so its invoke is called directly on the object
    // rather than passed on as a function value.
    with(HermesUpdateCheckItem(c, hermesVersion, checkResult, isDarkTheme, viewModel, name, showCheckOutputState)) { invoke() }
}

@Composable
internal fun HermesUpdateViewBuildSection(
    c: SubColors, hermesVersion: HermesVersionResponse?, viewModel: AgentViewModel, name: String,
    isBuildingState: MutableState<Boolean>, buildOkState: MutableState<Boolean?>,
) {
    // Same card look as the version item: full width, 12 dp corners, card color.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = c.card) {
        HermesUpdateContent(c, hermesVersion, viewModel, name, isBuildingState, buildOkState)()
    }
}

/** "Building…" while the build runs, then the build log in monospace. */
@Composable
internal fun HermesUpdateViewBuildOutput(
    isDarkTheme: Boolean, c: SubColors, isBuildingState: MutableState<Boolean>, buildLogState: MutableState<String>,
) {
    // verticalScroll lets a long build log scroll within its own column.
    Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState())) {
        // The label appears only while a build runs. The log below is drawn either way, so a
        // running build with an empty log shows just the label.
        if (isBuildingState.value) Text("Building…", color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Text(buildLogState.value, color = c.fg, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}

internal class HermesUpdateBackIcon(private val colors: SubColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description gives accessibility services a spoken label for the arrow.
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = colors.fg)
    }
}
