/*
 * Holds each on-screen label as a composable lambda stored in an object-level val, so each lambda
 * is built once and the same instance is reused on every recomposition. Each lambda renders one
 * Text whose string first goes through tr. The receiver type decides which slot a lambda fits:
 * RowScope lambdas match button content, LazyItemScope fits a lazy list item, and receiver-less
 * ones suit labels, placeholders and titles.
 */
package com.zalnora.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared, state-free composable labels used by the MainActivity screens and dialogs. */
object ComposableSingletonsMainActivityKt {

    /**
     * The RowScope receiver is unused by the body, but it lets this lambda be passed directly
     * where content is declared as RowScope.() -> Unit.
     */
    internal val signInWithBrowserLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Sign in with a browser"))
    }

    internal val usernameLabel: @Composable () -> Unit = @Composable {
        Text(text = tr("Username"))
    }

    internal val passwordLabel: @Composable () -> Unit = @Composable {
        Text(text = tr("Password"))
    }

    internal val twoFactorCodeLabel: @Composable () -> Unit = @Composable {
        Text(text = tr("Two-factor code"))
    }

    internal val signInWithPasswordLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Sign in with a password"))
    }

    internal val partnerIdLabel: @Composable () -> Unit = @Composable {
        Text(text = tr("Partner ID"))
    }

    /**
     * Goes through tr like the labels, so this sample ID text takes the same lookup path as the
     * other strings.
     */
    internal val partnerIdPlaceholder: @Composable () -> Unit = @Composable {
        Text(text = tr("22A 44B 32X 60Z"))
    }

    internal val serverLabel: @Composable () -> Unit = @Composable {
        Text(text = tr("Server"))
    }

    internal val connectToPartnerLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    internal val addressLabel: @Composable () -> Unit = @Composable {
        Text(text = tr("Address"))
    }

    internal val connectToAddressLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    internal val refreshLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Refresh"))
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Sign out"))
    }

    /**
     * The RowScope receiver makes this button-content shaped, unlike the receiver-less
     * idOrAddressLabel that shares similar wording.
     */
    internal val connectByIdOrAddressLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect by ID or address"))
    }

    /**
     * The LazyItemScope receiver lets this be passed as the content of a single lazy list item.
     * Reading MaterialTheme.colorScheme at composition makes the muted color follow whichever
     * scheme is active.
     */
    internal val noComputersItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = tr("No computers in this account yet."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Cancel"))
    }

    internal val connectDialogConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    /**
     * Shows the same text as cancelLabel, passwordCancelLabel and stopConnectingLabel, but each is
     * a separate val, so changing one leaves the others untouched.
     */
    internal val connectDialogCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Cancel"))
    }

    internal val connectDialogTitle: @Composable () -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    internal val idOrAddressLabel: @Composable () -> Unit = @Composable {
        Text(text = tr("ID or address"))
    }

    internal val handOverLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Hand over"))
    }

    internal val keepControlLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Keep control"))
    }

    internal val handOverTitle: @Composable () -> Unit = @Composable {
        Text(text = tr("Hand over control?"))
    }

    /**
     * Despite its name, this displays "Cancel" through tr, not a stop-specific string.
     */
    internal val stopConnectingLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Cancel"))
    }

    internal val passwordConnectLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    internal val passwordCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Cancel"))
    }

    internal val hostPasswordLabel: @Composable () -> Unit = @Composable {
        Text(text = tr("Password shown on that computer"))
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Close"))
    }

    /**
     * Receiver-less, unlike closeLabel above, so it suits a title slot rather than button content.
     */
    internal val sessionEndedTitle: @Composable () -> Unit = @Composable {
        Text(text = tr("Session ended"))
    }
}
