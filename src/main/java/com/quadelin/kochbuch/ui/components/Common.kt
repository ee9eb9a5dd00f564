/*
 * Provides shared Compose building blocks: a confirm dialog, an empty-state layout, an image
 * placeholder, an authenticated recipe image, and mappings from errors, minutes and cookbook types
 * to text and icons. RecipeImage shows ImagePlaceholder in three cases: while the URL is blank,
 * while the cookbook's headers are still loading, and, through CommonSlots, while the image loads
 * or fails. The icon and label mappings give every caller the same picture and name for a cookbook
 * type.
 */
package com.quadelin.kochbuch.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.compose.SubcomposeAsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.ImageRequest
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.exchange.CookbookArchive
import com.quadelin.kochbuch.data.model.CookbookType
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.ui.appContainer

/** Asks before a destructive step; confirming runs [onConfirm] and then closes the dialog. */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button runs onConfirm before onDismiss, so the caller's action runs while its
    // dialog state is still set. Cancel and an outside tap call only onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = CommonSlots.cancelLabel)
        },
    )
}

/** Centred icon, title, message and an optional action for empty or failed screens. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String? = null,
    message: String? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    // spacedBy with CenterVertically keeps children 8dp apart and centres the whole group inside
    // the full-size column.
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // A null title or message is left out rather than drawn empty, so only the parts that are
        // present take space.
        title?.let { Text(it, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center) }
        message?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // When given, the action sits last, beneath the message.
        action?.invoke()
    }
}

/** Stands in for a recipe image that is missing, loading or failed. */
@Composable
fun ImagePlaceholder(modifier: Modifier = Modifier) {
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Restaurant, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A recipe image loaded through the app's OkHttp client, with the cookbook's auth headers
 * (Nextcloud and server images need them). Without a URL the placeholder is shown.
 */
@Composable
fun RecipeImage(imageUrl: String?, cookbookId: String, modifier: Modifier = Modifier) {
    // Null, empty and whitespace-only URLs all show the placeholder without any request.
    if (imageUrl.isNullOrBlank()) {
        ImagePlaceholder(modifier)
        return
    }
    val container = appContainer()
    val context = LocalContext.current
    // Only the first call sets the app-wide loader; later calls leave it as it is.
    SingletonImageLoader.setSafe {
        // The network fetcher uses the container's shared OkHttp client, so image loads use the
        // same client as the app's other requests.
        ImageLoader.Builder(it).components { add(OkHttpNetworkFetcherFactory(callFactory = { container.httpClient })) }.build()
    }
    // Headers start as null and are fetched again whenever cookbookId changes.
    val headers by produceState<Map<String, String>?>(null, cookbookId) {
        value = container.cookbooks.imageHeaders(cookbookId)
    }
    val current = headers
    // Until the headers arrive, no image request is built, so an image is never fetched without
    // them.
    if (current == null) {
        ImagePlaceholder(modifier)
        return
    }
    // The request is rebuilt only when the URL or header map changes. Each set call replaces any
    // earlier value for the same header name.
    val request = remember(imageUrl, current) {
        ImageRequest.Builder(context)
            .data(imageUrl)
            .httpHeaders(NetworkHeaders.Builder().apply { current.forEach { (k, v) -> set(k, v) } }.build())
            .build()
    }
    // Crop fills the bounds and trims the overflow. The loading and error slots reuse the lambdas
    // held in CommonSlots.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
        loading = CommonSlots.imageLoading,
        error = CommonSlots.imageError,
    )
}

/** User-facing text for a failure: known kinds get their own string, others their message. */
@Composable
fun errorMessage(error: Throwable): String = when (error) {
    is SourceException.Unauthorized -> stringResource(R.string.error_unauthorized)
    is SourceException.UserNotFound -> stringResource(R.string.error_user_not_found)
    is SourceException.NoAccess -> stringResource(R.string.error_no_access)
    is SourceException.Forbidden -> stringResource(R.string.error_forbidden)
    is SourceException.Network ->
        error.url?.let { stringResource(R.string.error_network_url, it) } ?: stringResource(R.string.error_network)
    is SourceException.NotFound -> stringResource(R.string.error_not_found)
    is SourceException.NoRecipeFound -> stringResource(R.string.error_no_recipe_found)
    is SourceException.ReadOnly -> stringResource(R.string.error_read_only)
    is CookbookArchive.UnsupportedFile -> stringResource(R.string.import_unsupported)
    else -> error.message ?: error.javaClass.simpleName
}

/** "45 min", "2 h" or "1 h 30 min". */
@Composable
fun formatMinutes(minutes: Int): String {
    // For example, 90 gives h = 1, m = 30 and the hours-and-minutes text. 45 gives h = 0, so only
    // minutes. 120 gives m = 0, so only hours. 0 takes the first case and shows zero minutes.
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0 -> stringResource(R.string.minutes_short, m)
        m == 0 -> stringResource(R.string.hours_short, h)
        else -> stringResource(R.string.hours_minutes_short, h, m)
    }
}

/** The icon of a cookbook type, the same as on its storage badge. */
fun CookbookType.icon(): ImageVector = when (this) {
    // The when has no else branch, so a new CookbookType fails to compile here until it gets an
    // icon.
    CookbookType.LOCAL -> Icons.Outlined.PhoneAndroid
    CookbookType.NEXTCLOUD -> Icons.Outlined.Cloud
    CookbookType.SERVER -> Icons.Outlined.Public
}

/** String resource naming a cookbook type. */
val CookbookType.label: Int
    get() = when (this) {
        // Returns a resource id for stringResource, not the text. Like icon, it must cover every
        // type.
        CookbookType.LOCAL -> R.string.type_local
        CookbookType.NEXTCLOUD -> R.string.type_nextcloud
        CookbookType.SERVER -> R.string.type_server
    }
