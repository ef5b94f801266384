/*
 * Builds a media settings screen: it seeds one remembered text state per vision, speech-to-text
 * and text-to-speech setting from the optional response, then passes the same state objects to the
 * top-bar actions and to the body. Because both get identical MutableState instances, edits made
 * in the body are what the actions read. Five booleans track which dropdowns are open and go only
 * to the body. Colors derived from the theme flag are shared by the bar and the body.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.melbetor.angels.data.MediaResponse
import com.melbetor.angels.ui.screen.SubScreen
import com.melbetor.angels.ui.screen.subColors
import com.melbetor.angels.viewmodel.AgentViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaView(name: String, data: MediaResponse?, viewModel: AgentViewModel, isDarkTheme: Boolean = false, onBack: () -> Unit) {
    // remember has no key, so these values are fixed at first composition and a later data does
    // not reseed them; a null data or field falls back to the literal after ?:.
    val visionProvider = remember { mutableStateOf(data?.visionProvider ?: "") }
    val visionModel = remember { mutableStateOf(data?.visionModel ?: "") }
    // Numbers and flags stay strings, so a null visionTimeout shows "30" and a null autoTts shows
    // "false".
    val visionTimeout = remember { mutableStateOf(data?.visionTimeout ?: "30") }
    val visionDownloadTimeout = remember { mutableStateOf(data?.visionDownloadTimeout ?: "30") }
    val sttEnabled = remember { mutableStateOf(data?.sttEnabled ?: "true") }
    val sttProvider = remember { mutableStateOf(data?.sttProvider ?: "local") }
    val sttModel = remember { mutableStateOf(data?.sttModel ?: "") }
    val sttLanguage = remember { mutableStateOf(data?.sttLanguage ?: "") }
    val ttsProvider = remember { mutableStateOf(data?.ttsProvider ?: "edge") }
    val ttsModel = remember { mutableStateOf(data?.ttsModel ?: "") }
    val ttsVoice = remember { mutableStateOf(data?.ttsVoice ?: "") }
    val autoTts = remember { mutableStateOf(data?.autoTts ?: "false") }
    val c = subColors(isDarkTheme)

    val sttProviderExpanded = remember { mutableStateOf(false) }
    val ttsProviderExpanded = remember { mutableStateOf(false) }
    val ttsVoiceExpanded = remember { mutableStateOf(false) }
    val visionProviderExpanded = remember { mutableStateOf(false) }
    val sttLanguageExpanded = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { topBarTitle(name) },
                navigationIcon = { topBarNavigation(onBack, c) },
                actions = {
                    topBarActions(
                        viewModel, name, onBack,
                        visionProvider, visionModel, visionTimeout, visionDownloadTimeout,
                        sttEnabled, sttProvider, sttModel, sttLanguage,
                        ttsProvider, ttsVoice, ttsModel, autoTts
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bg, titleContentColor = c.fg)
            )
        }
    ) { p ->
        SubScreen(isDarkTheme) {
            // p holds the Scaffold padding so the body can sit below the top bar.
            screenContent(
                p, c,
                visionProviderExpanded, visionProvider, visionModel, visionTimeout, visionDownloadTimeout,
                sttEnabled, sttProviderExpanded, sttProvider, sttModel,
                sttLanguageExpanded, sttLanguage,
                ttsProviderExpanded, ttsProvider, ttsVoiceExpanded, ttsVoice, ttsModel, autoTts
            )
        }
    }
}
