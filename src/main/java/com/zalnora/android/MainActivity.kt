/*
 * The app's top-level screens and their wiring to AppModel: MainActivity hosts a Compose tree, and
 * App picks a screen from the model's session and account state. Incoming links go to
 * model.openLink, once on a fresh start in onCreate and again for each later intent in
 * onNewIntent. SignIn builds its sections in the order Tweaks.list gives. ComputerList polls the
 * account's computers while it is shown and opens ConnectDialog to connect by ID or address. For
 * relay connections, the ID helpers put the normalized ID into ConnectTarget.Relay and pass the
 * grouped form from formatId as the display name.
 */
package com.zalnora.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import uniffi.hv_mobile.AccountInfo
import uniffi.hv_mobile.Computer
import uniffi.hv_mobile.ConnectTarget
import com.zalnora.android.ComposableSingletonsMainActivityKt as L

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same AppModel instance outlives configuration changes
     * such as rotation. Session, account and busy state therefore survive the activity being
     * recreated.
     */
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent because the composables below read their spacing, shapes and font
        // sizes from Tweaks.
        Tweaks.init(this)
        TweakLink.start(this)
        // Only on a fresh start: after recreation the activity still holds
        // the same intent, which would open the same link again.
        if (savedInstanceState == null) intent?.data?.let { model.openLink(it) }
        setContent {
            HumbleTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    App(model)
                }
            }
        }
    }

    // Links delivered to the already running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without data is ignored. Each intent delivered here is new, so no saved-state
        // check is needed.
        intent.data?.let { model.openLink(it) }
    }
}

/** The open session, else the account's computers, else the sign-in screen. */
@Composable
fun App(model: AppModel) {
    // Copied into locals so the when branches can smart-cast them to non-null; the model's
    // properties cannot be smart-cast. An open session takes precedence over a signed-in account.
    val s = model.session
    val account = model.account
    when {
        s != null -> SessionScreen(model, s)
        account != null -> ComputerList(model, account)
        else -> SignIn(model)
    }
}

/** An ID as people read it, in groups of three: "22A44B32X60Z" → "22A 44B 32X 60Z". */
fun formatId(id: String): String = id.chunked(3).joinToString(" ")

/** A typed ID without its spaces and dashes, in upper case. */
fun String.normalizeId(): String = filterNot { it.isWhitespace() || it == '-' }.uppercase()

/** Typed text that is an ID (letters and digits, at least one digit) rather than an address. */
private fun isId(text: String): Boolean =
    text.normalizeId().let { id -> id.isNotEmpty() && id.all { it.isLetterOrDigit() } && id.any { it.isDigit() } }

/** The model's work in progress and its last error. */
@Composable
private fun Status(model: AppModel) {
    // Both can show at once: the error is displayed whenever it is non-null, whether or not work
    // is in progress.
    if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Mint.mint500)
    model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** Sign-in: its sections in the order Tweaks gives, each with its Tweaks space before it. */
@Composable
private fun SignIn(model: AppModel) {
    val context = LocalContext.current
    // The same gap spaces the outer column and the fields inside each section.
    val gap = Tweaks.dp("spacing", "signInGap")
    // A blank field, or the relay's own address, means the public relay.
    var server by rememberSaveable(model.linkServer) {
        // Keyed on model.linkServer, so when that changes the saved text is dropped and reread
        // from getLastServer. A stored public-relay address is shown as blank so the placeholder
        // appears instead.
        mutableStateOf(model.getLastServer().let { if (model.isPublicRelay(it)) "" else it })
    }
    // Anything isPublicRelay rejects is passed on as typed, without trimming.
    val target = if (model.isPublicRelay(server)) model.publicRelay else server
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var totp by rememberSaveable { mutableStateOf("") }
    var partner by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    // Read once and kept for the life of this composable rather than on every recomposition.
    val version = remember { model.core.version() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(Tweaks.dp("spacing", "signInPadding")),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        Status(model)
        // Each key gets its own column with its Tweaks space above it. A key with no branch below
        // yields an empty column that still takes its padding. A duplicated key renders its
        // section twice, with both copies bound to the same state.
        for (key in Tweaks.list("order", "signIn")) Column(
            Modifier.fillMaxWidth().padding(top = Tweaks.space(key)),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            when (key) {
                "header" -> Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                "server" -> OutlinedTextField(
                    server, { server = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = L.serverLabel, placeholder = { Text(model.publicRelay) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                "browser" -> Button(
                    { model.signInWithBrowser(context, target) }, Modifier.fillMaxWidth(),
                    enabled = !model.busy, content = L.signInWithBrowserLabel,
                )
                "password" -> {
                    OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(),
                        singleLine = true, label = L.usernameLabel)
                    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
                        singleLine = true, label = L.passwordLabel,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                    // The code field appears only when the model asks for it, but totp is passed
                    // to signIn either way, empty if never typed.
                    if (model.needTotp) OutlinedTextField(totp, { totp = it }, Modifier.fillMaxWidth(),
                        singleLine = true, label = L.twoFactorCodeLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    // The username must have non-space text, while a password of only spaces is
                    // accepted.
                    OutlinedButton(
                        { model.signIn(target, username, password, totp) }, Modifier.fillMaxWidth(),
                        enabled = !model.busy && username.isNotBlank() && password.isNotEmpty(),
                        content = L.signInWithPasswordLabel,
                    )
                }
                "withoutAccount" -> {
                    OutlinedTextField(partner, { partner = it }, Modifier.fillMaxWidth(), singleLine = true,
                        label = L.partnerIdLabel, placeholder = L.partnerIdPlaceholder)
                    // No isId check here; any non-blank text is sent as a relay ID. For example, "
                    // 22a-44b " normalizes to "22A44B", which becomes the target, and "22A 44B" is
                    // passed as the display name.
                    OutlinedButton(
                        { partner.normalizeId().let { model.connect(formatId(it), ConnectTarget.Relay(it, null)) } },
                        Modifier.fillMaxWidth(), enabled = partner.isNotBlank(), content = L.connectToPartnerLabel,
                    )
                    OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), singleLine = true,
                        label = L.addressLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                    // The trimmed text serves both as the display name and as the direct target.
                    OutlinedButton(
                        { address.trim().let { model.connect(it, ConnectTarget.Direct(it, "")) } },
                        Modifier.fillMaxWidth(), enabled = address.isNotBlank(), content = L.connectToAddressLabel,
                    )
                }
                "version" -> Text(version, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The account's computers under a header with the account's actions; refreshed while shown. */
@Composable
private fun ComputerList(model: AppModel, account: AccountInfo) {
    // Keyed on model, so polling starts when the list enters composition and is cancelled when it
    // leaves, for example when a session opens or the user signs out.
    LaunchedEffect(model) { pollComputers(model) }
    // Saveable, so an open dialog reopens after the activity is recreated.
    var asking by rememberSaveable { mutableStateOf(false) }
    val pad = Tweaks.dp("spacing", "listPadding")
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().background(Mint.night)
                .padding(horizontal = pad, vertical = Tweaks.dp("spacing", "headerPaddingY")),
        ) {
            // Falls back to the username when the account name is blank.
            Text(account.accountName.ifBlank { account.username }, color = Mint.mint100,
                style = MaterialTheme.typography.titleMedium)
            Text(account.serverUrl, color = Mint.mint100, style = MaterialTheme.typography.bodySmall)
            Row {
                // Only Refresh is disabled while busy; signing out and opening the dialog stay
                // available.
                TextButton({ model.refresh() }, enabled = !model.busy, content = L.refreshLabel)
                TextButton({ model.signOut() }, content = L.signOutLabel)
                TextButton({ asking = true }, content = L.connectByIdOrAddressLabel)
            }
        }
        Column(Modifier.padding(horizontal = pad)) { Status(model) }
        val items = model.computers
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(pad),
            verticalArrangement = Arrangement.spacedBy(Tweaks.dp("spacing", "cardGap")),
        ) {
            // The empty message is shown only when nothing is loading, so a first load shows the
            // progress bar rather than "no computers".
            if (items.isEmpty() && !model.busy) item(content = L.noComputersItem)
            // ItemKey, ItemContentType and computerItemContent all receive the same items snapshot
            // as the count, so keys and content index into one list.
            items(
                items.size,
                key = ItemKey({ it.id }, items),
                contentType = ItemContentType(NoContentType, items),
                itemContent = computerItemContent(items, model, account),
            )
        }
    }
    // Placed outside the column because AlertDialog draws in its own window. Closing it resets
    // asking, which removes the dialog and discards its text.
    if (asking) ConnectDialog(model) { asking = false }
}

/** "Connect by ID or address": an ID goes through the relay, anything else straight to the address. */
@Composable
private fun ConnectDialog(model: AppModel, close: () -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton({
                // Closes first, so the dialog leaves before connect changes the model's state.
                close()
                val t = text.trim()
                // isId needs a non-empty result made only of letters and digits with at least one
                // digit. "22a 44b" becomes relay ID "22A44B" named "22A 44B", and "12345" also
                // goes to the relay. "abc" (no digit), or anything with a dot or colon, goes
                // direct with the trimmed text.
                if (isId(t)) t.normalizeId().let { model.connect(formatId(it), ConnectTarget.Relay(it, null)) }
                else model.connect(t, ConnectTarget.Direct(t, ""))
            }, enabled = text.isNotBlank(), content = L.connectDialogConfirmLabel)
        },
        dismissButton = { TextButton(close, content = L.connectDialogCancelLabel) },
        title = L.connectDialogTitle,
        text = {
            OutlinedTextField(text, { text = it }, singleLine = true, label = L.idOrAddressLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        },
    )
}

/**
 * One computer: its name, OS, online state and group, and the actions its fields allow: the
 * desktop by its numeric ID, files only where files are allowed, its terminal, restart and shut
 * down. [onConnect] gets the ID to connect to, whether to open files only, and the kind.
 */
@Composable
fun ComputerRow(
    computer: Computer,
    onConnect: (id: String, filesOnly: Boolean, kind: String) -> Unit,
    onPower: (restart: Boolean) -> Unit,
) {
    val c = computer
    val colors = CardDefaults.cardColors(containerColor = Mint.surface, contentColor = Mint.mint100)
    Card(Modifier.fillMaxWidth(), colors = colors) {
        Column(
            Modifier.fillMaxWidth().padding(
                start = Tweaks.dp("spacing", "cardPaddingX"), end = Tweaks.dp("spacing", "cardPaddingX"),
                top = Tweaks.dp("spacing", "cardPaddingTop"), bottom = Tweaks.dp("spacing", "cardPaddingBottom"),
            ),
            verticalArrangement = Arrangement.spacedBy(Tweaks.dp("spacing", "cardGap")),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An 8dp dot, mint when online and gray otherwise.
                Box(Modifier.size(8.dp).background(if (c.online) Mint.mint500 else Color.Gray, CircleShape))
                Text(c.name, Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleMedium)
                c.group?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = Mint.mint500) }
            }
            // The online state goes through tr, so it reads in the current language.
            Text("${c.os} · ${tr(if (c.online) "online" else "offline")}", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(Tweaks.dp("spacing", "cardGap"))) {
                // Desktop and Files appear only for a computer with a numeric ID, and Files also
                // needs filesAllowed. Both stay visible when offline but are disabled.
                if (c.numericId.isNotEmpty()) {
                    CardAction("▭", tr("Desktop"), c.online) { onConnect(c.numericId, false, c.kind) }
                    if (c.filesAllowed) CardAction("▤", tr("Files"), c.online) { onConnect(c.numericId, true, c.kind) }
                }
                // The terminal has its own ID and online flag, so it can be enabled while the
                // computer itself is offline. Its kind falls back to "terminal" when none is
                // given.
                c.terminalId?.let { id ->
                    CardAction(">_", tr("Terminal"), c.terminalOnline, beta = true) {
                        onConnect(id, false, c.terminalKind ?: "terminal")
                    }
                }
                // Power actions are always shown and enabled only while online. onPower gets true
                // for restart and false for shut down.
                CardAction("↻", tr("Restart"), c.online, Mint.danger) { onPower(true) }
                CardAction("■", tr("Shut down"), c.online, Mint.danger) { onPower(false) }
            }
        }
    }
}

/** A card's action: a glyph in a small rounded box over its label. */
@Composable
private fun CardAction(
    glyph: String, label: String, enabled: Boolean, tint: Color = Mint.mint500,
    beta: Boolean = false, onClick: () -> Unit,
) {
    // One corner radius shapes both the clickable area and the glyph box.
    val shape = RoundedCornerShape(Tweaks.dp("shapes", "cardActionCorner"))
    // Used as the column's minimum width and the box's fixed width, so a label longer than the box
    // widens the column.
    val width = Tweaks.dp("shapes", "cardActionWidth")
    // Clipping before clickable keeps the click ripple inside the rounded shape.
    Column(
        Modifier.widthIn(min = width).clip(shape).clickable(enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box background and glyph color both follow enabled. A disabled glyph is gray
        // whatever tint was passed, including the danger tint of the power actions.
        Box(
            Modifier.size(width, Tweaks.dp("shapes", "cardActionHeight")).clip(shape)
                .background(if (enabled) Mint.forest900 else Mint.forest800),
            contentAlignment = Alignment.Center,
        ) { Text(glyph, color = if (enabled) tint else Color.Gray) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, fontSize = Tweaks.sp("cardAction"))
            // A small translated badge in a pill after the label; only the terminal action sets
            // beta.
            if (beta) Text(
                tr("beta"), Modifier.padding(start = 2.dp).background(Mint.mint600, CircleShape)
                    .padding(horizontal = 4.dp),
                color = Color.White, fontSize = Tweaks.sp("betaBadge"),
            )
        }
    }
}
