/*
 * Puts the Hermes version details on a card. HermesUpdateVersionItem is a callable object that
 * takes a LazyItemScope, so lazy list content can invoke it with its own scope. It hands the
 * colors and the possibly-null version to HermesUpdateViewDetails inside a full-width Surface with
 * 12 dp corners.
 */
package com.melbetor.angels.ui.screen.subscreens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melbetor.angels.data.HermesVersionResponse
import com.melbetor.angels.ui.screen.SubColors

/**
 * Wraps the details in a full-width rounded card so it can be used as lazy list item content.
 */
internal class HermesUpdateVersionItem(
    private val colors: SubColors,
    private val hermesVersion: HermesVersionResponse?
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The card color is taken from the SubColors palette, so the card follows whichever theme
        // subColors was built for.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = colors.card
        ) {
            // The same nullable response is passed through, so null still shows the loading state.
            HermesUpdateViewDetails(colors, hermesVersion)()
        }
    }
}
