package com.quadelin.kochbuch.ui.shopping

import android.content.Context
import android.content.Intent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.shopping.ShoppingList
import com.quadelin.kochbuch.data.shopping.ShoppingService
import com.quadelin.kochbuch.ui.components.StorageBadge

@Composable
private fun ShoppingListHeader(
    list: ShoppingList?,
    listState: State<ShoppingService.ListState?>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = list?.name ?: "",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (list != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StorageBadge(remote = list.remote, shared = list.isShared())
                if (list.remote) {
                    // Shown as offline until a list state is available
                    LiveIndicator(
                        live = listState.value?.live == true,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }
}

@Composable
private fun RowScope.ShoppingListTopBarActions(
    list: ShoppingList?,
    context: Context,
    sharing: MutableState<Boolean>,
    nameDialog: MutableState<NameDialog?>,
    confirmDelete: MutableState<Boolean>,
    vm: ShoppingListViewModel,
    confirmClear: MutableState<Boolean>,
) {
    // No actions are shown until the list is loaded.
    if (list == null) return
    // Keyed on the list so the lambda shares the current items rather than those of an earlier
    // snapshot.
    val onShare = remember(context, list) { { shareList(context, list) } }
    // Enabled whenever the list has items, even if all are checked; the shared text then holds
    // only the name line.
    IconButton(onClick = onShare, enabled = list.items.isNotEmpty()) {
        Icon(
            Icons.Outlined.Share,
            contentDescription = stringResource(R.string.share),
        )
    }
    if (list.remote) {
        val onShareMembers = remember { { sharing.value = true } }
        IconButton(onClick = onShareMembers) {
            Icon(
                Icons.Outlined.PersonAdd,
                contentDescription = stringResource(
                    if (list.isOwner()) R.string.share else R.string.members,
                ),
            )
        }
    }
    val onRename = remember(list) { { nameDialog.value = NameDialog.Rename(list) } }
    val onEditName = remember(list) { { nameDialog.value = NameDialog.Rename(list) } }
    val onDelete = remember { { confirmDelete.value = true } }
    ShoppingListMenu(
        list,
        onRename,
        onEditName,
        onDelete,
        null,
    ) { close ->
        DropdownMenuItem(
            text = { Text(stringResource(R.string.remove_checked)) },
            onClick = {
                close()
                confirmClear.value = true
            },
            leadingIcon = { Icon(Icons.Outlined.CleaningServices, null) },
            enabled = list.itemCount > 0,
        )
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text(stringResource(R.string.refresh)) },
            onClick = {
                close()
                vm.refresh()
            },
            leadingIcon = { Icon(Icons.Outlined.Refresh, null) },
        )
    }
}

private fun shareList(context: Context, list: ShoppingList) {
    val text = buildString {
        appendLine(list.name)
        // Only unchecked items are shared. For example, amount "2", unit "kg", name "Mehl" and
        // comment "fein" give "• 2 kg Mehl (fein)". Blank amount or unit is skipped, so no double
        // spaces appear.
        list.items
            .filterNot { it.checked }
            .forEach { item ->
                append("• ")
                if (item.amount.isNotBlank()) {
                    append(item.amount)
                    append(" ")
                }
                if (item.unit.isNotBlank()) {
                    append(item.unit)
                    append(" ")
                }
                append(item.name)
                if (item.comment.isNotBlank()) {
                    append(" (")
                    append(item.comment)
                    append(")")
                }
                append("\n")
            }
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        // The list name doubles as the subject for targets such as mail apps.
        putExtra(Intent.EXTRA_SUBJECT, list.name)
    }
    context.startActivity(
        Intent.createChooser(intent, null).apply {
            // The flag is needed because the context may not be an Activity, and Android refuses
            // to start an activity from a non-Activity context without it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        },
    )
}

@Composable
fun LiveIndicator(live: Boolean, modifier: Modifier = Modifier) {
    val dotColor = if (live) {
        // The same colour tints both the dot and the label, so they always match the live state.
        MaterialTheme.colorScheme.tertiary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    val labelRes = if (live) R.string.live else R.string.offline
    val infinite = rememberInfiniteTransition(label = "live-pulse")
    // Alpha fades from 1 to 0.25 in 900 ms and then reverses, so one full pulse takes 1.8 s.
    val pulseAlpha by infinite.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse-alpha",
    )
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .graphicsLayer { alpha = if (live) pulseAlpha else 0.6f }
                .background(dotColor, CircleShape),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = stringResource(labelRes),
            style = MaterialTheme.typography.labelSmall,
            color = dotColor,
        )
    }
}
