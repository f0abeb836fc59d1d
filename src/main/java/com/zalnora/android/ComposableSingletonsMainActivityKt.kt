package com.zalnora.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared, state-free composable labels used by the MainActivity screens and dialogs. */
object ComposableSingletonsMainActivityKt {

    /**
     * Each lambda is built once when this object loads and is shared by every caller, so none may
     * capture state. The RowScope receiver matches the Material 3 button content slot, so these
     * can be passed straight in. Changing the receiver breaks those call sites.
     */
    internal val lambdaNeg1153892547: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Sign in with a browser"))
    }

    /**
     * A plain () -> Unit fits label and title slots, such as a text field label or a dialog title.
     */
    internal val lambdaNeg201470764: @Composable () -> Unit = @Composable {
        Text(text = tr("Username"))
    }

    internal val lambda987701437: @Composable () -> Unit = @Composable {
        Text(text = tr("Password"))
    }

    internal val lambda1924008985: @Composable () -> Unit = @Composable {
        Text(text = tr("Two-factor code"))
    }

    internal val lambda377031804: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Sign in with a password"))
    }

    internal val lambdaNeg89397135: @Composable () -> Unit = @Composable {
        Text(text = tr("Partner ID"))
    }

    internal val lambda1739809202: @Composable () -> Unit = @Composable {
        Text(text = tr("22A 44B 32X 60Z"))
    }

    internal val lambda1766334162: @Composable () -> Unit = @Composable {
        Text(text = tr("Server"))
    }

    internal val lambda1622018139: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    internal val lambda969835866: @Composable () -> Unit = @Composable {
        Text(text = tr("Address"))
    }

    internal val lambda667439812: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    internal val lambda189840236: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Refresh"))
    }

    internal val lambda315953251: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Sign out"))
    }

    internal val lambda1740186488: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect by ID or address"))
    }

    /**
     * The LazyItemScope receiver lets this serve directly as a lazy list item body. The colour is
     * read from MaterialTheme at composition, so it follows the active color scheme.
     */
    internal val lambda243942907: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = tr("No computers in this account yet."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * "Cancel" and "Connect" appear in several separate vals, one per call site. Editing one text
     * leaves the others unchanged.
     */
    internal val lambdaNeg1948234723: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Cancel"))
    }

    internal val lambdaNeg344691438: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    internal val lambdaNeg1992054380: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Cancel"))
    }

    internal val lambda1936936281: @Composable () -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    internal val lambda1441551914: @Composable () -> Unit = @Composable {
        Text(text = tr("ID or address"))
    }

    internal val lambdaNeg1983673475: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Hand over"))
    }

    internal val lambdaNeg1893613185: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Keep control"))
    }

    internal val lambda769012996: @Composable () -> Unit = @Composable {
        Text(text = tr("Hand over control?"))
    }

    internal val lambda101701926: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Cancel"))
    }

    internal val lambda1801995622: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Connect"))
    }

    internal val lambda853943656: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Cancel"))
    }

    internal val lambda833322376: @Composable () -> Unit = @Composable {
        Text(text = tr("Password shown on that computer"))
    }

    internal val lambdaNeg670592035: @Composable RowScope.() -> Unit = @Composable {
        Text(text = tr("Close"))
    }

    internal val lambdaNeg901608796: @Composable () -> Unit = @Composable {
        Text(text = tr("Session ended"))
    }
}
