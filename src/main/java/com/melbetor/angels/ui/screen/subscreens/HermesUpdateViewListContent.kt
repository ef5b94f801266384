/*
 * Fills the Hermes update screen's lazy list from data handed in by the caller: colors, the
 * version and check responses (either may be null), the view model, a name, and four MutableState
 * holders. The holders come from outside rather than being created here, so the sections and the
 * caller read and write the same values. The build sections share isBuildingState, which also
 * decides whether the log item exists.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melbetor.angels.data.HermesCheckResponse
import com.melbetor.angels.data.HermesVersionResponse
import com.melbetor.angels.ui.screen.SubColors
import com.melbetor.angels.ui.theme.Gray100
import com.melbetor.angels.ui.theme.Gray900
import com.melbetor.angels.viewmodel.AgentViewModel

/**
 * Implements (LazyListScope) -> Unit so an instance can be passed where a LazyColumn
 * content lambda is expected. It adds list items in a fixed order: header, check result, build
 * controls, then the optional log.
 */
internal class HermesUpdateViewListContent(
	private val c: SubColors,
	private val hermesVersion: HermesVersionResponse?,
	private val checkResult: HermesCheckResponse?,
	private val isDarkTheme: Boolean,
	private val viewModel: AgentViewModel,
	private val name: String,
	private val showCheckOutputState: MutableState<Boolean>,
	private val isBuildingState: MutableState<Boolean>,
	private val buildOkState: MutableState<Boolean?>,
	private val buildLogState: MutableState<String>,
) : (LazyListScope) -> Unit {
	override fun invoke(lazyColumn: LazyListScope) {
		// The header gets only colors and the version, and a null version is passed through
		// unchanged.
		lazyColumn.item {
			HermesUpdateViewHeader(
				c = c,
				hermesVersion = hermesVersion,
			)
		}

		// 2) 检查结果
		lazyColumn.item {
			HermesUpdateViewCheckSection(
				c = c,
				hermesVersion = hermesVersion,
				checkResult = checkResult,
				isDarkTheme = isDarkTheme,
				viewModel = viewModel,
				name = name,
				showCheckOutputState = showCheckOutputState,
			)
		}

		// 3) 构建
		lazyColumn.item {
			// Gets build progress and outcome states but not the log text, which is shown by the
			// separate log item below.
			HermesUpdateViewBuildSection(
				c = c,
				hermesVersion = hermesVersion,
				viewModel = viewModel,
				name = name,
				isBuildingState = isBuildingState,
				buildOkState = buildOkState,
			)
		}

		// 构建日志：构建中或已有输出时显示
		if (isBuildingState.value || buildLogState.value.isNotBlank()) {
			// Example: when not building and the log holds only spaces, the item is skipped. Once
			// a finished build has left text, the item stays.
			lazyColumn.item {
				// The 400 dp cap stops a long log from filling the list, while a short log keeps
				// its natural height.
				Surface(
					shape = RoundedCornerShape(12.dp),
					color = if (isDarkTheme) Gray900 else Gray100,
					modifier = Modifier
						.fillMaxWidth()
						.heightIn(max = 400.dp),
				) {
					HermesUpdateViewBuildOutput(
						isDarkTheme = isDarkTheme,
						c = c,
						isBuildingState = isBuildingState,
						buildLogState = buildLogState,
					)
				}
			}
		}

	}
}
