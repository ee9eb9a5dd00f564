/*
 * Draws the small account and storage indicators used across the UI. AccountButton reads the
 * account's session and connection flows, then shows either a generic account icon or a circle
 * with the user's initial, overlaid with a status dot coloured by connectionColor. CookbookBadge
 * maps each cookbook configuration to a badge and hands local and server entries to StorageBadge.
 * Every badge variant is finally drawn by the private LabelBadge, which turns a BadgeStyle into a
 * background and foreground colour pair.
 */
package com.quadelin.kochbuch.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.account.Connection
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.ui.appContainer

/** Colour for the connection-state dot: outline (logged out) / green (online) /
 *  error (connection expired) / amber (offline). */
@Composable
fun connectionColor(loggedIn: Boolean, connection: Connection): Color = when {
  // The logged-out case is checked first, so whatever the connection value is, the dot shows the
  // outline colour while no session exists.
  !loggedIn -> MaterialTheme.colorScheme.outline
  connection == Connection.ONLINE -> Color(0xFF2E9D4F)
  connection == Connection.EXPIRED -> MaterialTheme.colorScheme.error
  connection == Connection.OFFLINE -> Color(0xFFE0A100)
  else -> MaterialTheme.colorScheme.outline
}

/** Account button: avatar initial + connection dot with offline / expired states. */
@Composable
fun AccountButton(onClick: () -> Unit) {
  val container = appContainer()
  val account = container.account
  // collectAsStateWithLifecycle collects only while the lifecycle is at least started, so the
  // button recomposes on session or connection changes only while it is visible.
  val session by account.session.collectAsStateWithLifecycle()
  val connection by account.connection.collectAsStateWithLifecycle()
  // The delegated state is copied into a local val because Kotlin cannot smart-cast a delegated
  // property; with the copy, current is non-null inside the else branch.
  val current = session
  IconButton(onClick) {
    Box {
      if (current == null) {
        Icon(Icons.Outlined.AccountCircle, stringResource(R.string.profile_logged_out))
      } else {
        Surface(
          modifier = Modifier.size(28.dp),
          shape = CircleShape,
          color = MaterialTheme.colorScheme.primaryContainer,
        ) {
          Box(contentAlignment = Alignment.Center) {
            // take(1) returns an empty string for an empty display name instead of throwing, so
            // the avatar then shows no letter; for example, "anna" renders as "A".
            Text(
              current.user.displayName.take(1).uppercase(),
              color = MaterialTheme.colorScheme.onPrimaryContainer,
              style = MaterialTheme.typography.labelLarge,
              fontWeight = FontWeight.Bold,
            )
          }
        }
      }
      // The dot is declared after the avatar, so it is drawn on top and anchored to the bottom-end
      // corner; its surface-coloured border sets it apart from the avatar behind it.
      Box(
        Modifier
          .align(Alignment.BottomEnd)
          .size(10.dp)
          .clip(CircleShape)
          .background(connectionColor(current != null, connection))
          .border(1.5.dp, MaterialTheme.colorScheme.surface, CircleShape),
      )
    }
  }
}

/** Storage badge for a cookbook entry: local, shared or online. */
@Composable
fun StorageBadge(remote: Boolean, shared: Boolean, modifier: Modifier = Modifier) {
  // Order matters here: a non-remote entry gets the local badge even when shared is true, and only
  // remote entries tell shared apart from plain online.
  when {
    !remote -> LabelBadge(
      Icons.Outlined.PhoneAndroid,
      stringResource(R.string.badge_local),
      BadgeStyle.NEUTRAL,
      modifier,
    )
    shared -> LabelBadge(
      Icons.Outlined.Group,
      stringResource(R.string.badge_shared),
      BadgeStyle.ONLINE,
      modifier,
    )
    else -> LabelBadge(
      Icons.Outlined.Public,
      stringResource(R.string.badge_online),
      BadgeStyle.ONLINE,
      modifier,
    )
  }
}

/** Storage badge for any configured cookbook. Nextcloud entries are branded here;
 *  local and server entries reuse [StorageBadge]. */
@Composable
fun CookbookBadge(book: CookbookConfig, modifier: Modifier = Modifier) {
  // Local passes remote=false, so the shared flag has no effect; Server forwards its isShared,
  // which gives either the shared badge or the online badge.
  when (book) {
    is CookbookConfig.Local -> StorageBadge(false, false, modifier)
    is CookbookConfig.Server -> StorageBadge(true, book.isShared, modifier)
    is CookbookConfig.Nextcloud -> LabelBadge(
      Icons.Outlined.Cloud,
      stringResource(R.string.type_nextcloud),
      BadgeStyle.NEXTCLOUD,
      modifier,
    )
  }
}

@Composable
private fun LabelBadge(
  icon: ImageVector,
  text: String,
  style: BadgeStyle,
  modifier: Modifier,
) {
  // Each style pairs a container colour with its matching on-colour, so the icon and text keep
  // contrast against the background.
  val (bg, fg) = when (style) {
    BadgeStyle.NEUTRAL -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    BadgeStyle.ONLINE -> MaterialTheme.colorScheme.tertiaryContainer to MaterialTheme.colorScheme.onTertiaryContainer
    BadgeStyle.NEXTCLOUD -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
  }
  Surface(modifier = modifier, shape = MaterialTheme.shapes.small, color = bg) {
    Row(
      Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The icon's contentDescription is null because the text beside it already states the
      // badge's meaning for accessibility services.
      Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = fg)
      Text(
        text,
        modifier = Modifier.padding(start = 4.dp),
        color = fg,
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }
}
