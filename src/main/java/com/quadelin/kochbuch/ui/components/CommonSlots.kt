/*
 * Holds shared composable slot lambdas. The loading and error slots of a subcomposed async image
 * both draw a placeholder that fills the slot. The cancel slot shows the localized cancel text
 * inside a row.
 */
package com.quadelin.kochbuch.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import com.quadelin.kochbuch.R

internal object CommonSlots {

    /**
     * Each use reads this one stored lambda instead of building a new one.
     */
    internal val imageLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        ImagePlaceholder(Modifier.fillMaxSize())
    }

    /**
     * This draws the same placeholder as loading, so a failed image looks the same as one still
     * loading.
     */
    internal val imageError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        ImagePlaceholder(Modifier.fillMaxSize())
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
