package com.zalnora.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Tweak layer: strings, colors, sizes, spacing, shapes and layout order are looked up here.
 * The values start from the baked-in [DEFAULTS], merged with the bundled `ui-tweaks.json` asset,
 * and [current] can be replaced at runtime.
 */
object Tweaks {

    const val CHOICES = "{}"

    private var initialized = false

    // Baked-in defaults.
    val DEFAULTS = """{
  "textSizes": {
    "displayLarge": 57, "displayMedium": 45, "displaySmall": 36,
    "headlineLarge": 32, "headlineMedium": 28, "headlineSmall": 24,
    "titleLarge": 22, "titleMedium": 16, "titleSmall": 14,
    "bodyLarge": 16, "bodyMedium": 14, "bodySmall": 12,
    "labelLarge": 14, "labelMedium": 12, "labelSmall": 11,
    "cardAction": 11, "betaBadge": 10, "menuButton": 11, "keyChip": 13
  },
  "colors": {
    "mint500": "#3EB489", "mint600": "#2E9A73", "mint100": "#DDF5EA",
    "forest900": "#17332A", "forest800": "#1F4238", "night": "#12211C",
    "surface": "#182B24", "danger": "#D9534F", "toolbarButton": "#2A5447"
  },
  "light": {
    "primary": "#2E9A73", "onPrimary": "#FFFFFF", "secondary": "#3EB489", "background": "#F3FBF7",
    "surface": "#FFFFFF", "surfaceVariant": "#DDF5EA", "error": "#D9534F"
  },
  "dark": {
    "primary": "#3EB489", "onPrimary": "#FFFFFF", "secondary": "#2E9A73", "background": "#12211C",
    "surface": "#182B24", "surfaceVariant": "#1F4238", "error": "#D9534F"
  },
  "spacing": {
    "signInPadding": 20, "signInGap": 12, "listPadding": 16, "headerPaddingY": 12,
    "cardGap": 4, "cardPaddingX": 14, "cardPaddingTop": 12, "cardPaddingBottom": 8
  },
  "shapes": {
    "extraSmall": 4, "small": 8, "medium": 12, "large": 16, "extraLarge": 28,
    "cardActionWidth": 40, "cardActionHeight": 34, "cardActionCorner": 8
  },
  "order": {"signIn": ["header", "server", "browser", "password", "withoutAccount", "version"]},
  "spaceBefore": {},
  "texts": {},
  "icons": {}
}"""

    /** The defaults merged with the bundled `ui-tweaks.json` asset. */
    var builtIn = JSONObject(DEFAULTS)
        private set

    /** The values currently in effect. */
    var current by mutableStateOf(JSONObject(DEFAULTS))

    /** Texts passed to [text] while [editing] is on. */
    val seen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** When true, [text] records each text it is given in [seen]. */
    @Volatile
    var editing = false

    fun init(context: Context) {
        // Later calls return at once, so the asset is read only on the first call.
        if (initialized) return
        initialized = true
        // A missing or unreadable asset leaves only the baked-in defaults.
        val bundled = runCatching {
            context.assets.open("ui-tweaks.json")
                .bufferedReader(Charsets.UTF_8).readText()
        }.getOrNull()
        builtIn = JSONObject(DEFAULTS)
        // Only the read is guarded; asset text that isn't valid JSON throws JSONException from
        // here.
        if (bundled != null) merge(builtIn, JSONObject(bundled))
        // Copied through its JSON text so later changes to [current] leave [builtIn] untouched.
        current = JSONObject(builtIn.toString())
    }

    /**
     * Reads [current], which is Compose state, so composables using these lookups update when it
     * is replaced.
     */
    private fun section(name: String): JSONObject? = current.optJSONObject(name)

    /** A color from the given section, or magenta if it is missing or can't be parsed. */
    fun color(section: String, key: String): Color =
        section(section)?.optString(key)?.let(::parseColor) ?: Color.Magenta

    /**
     * A missing section or key gives 0 dp.
     */
    fun dp(section: String, key: String): Dp = (section(section)?.optDouble(key, 0.0) ?: 0.0).toFloat().dp

    /**
     * A missing size falls back to 14 sp.
     */
    fun sp(key: String): TextUnit = (section("textSizes")?.optDouble(key, 14.0) ?: 14.0).toFloat().sp

    fun string(section: String, key: String): String = section(section)?.optString(key) ?: ""

    fun list(section: String, key: String): List<String> {
        val array = section(section)?.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map(array::getString)
    }

    fun space(key: String): Dp = (section("spaceBefore")?.optDouble(key, 0.0) ?: 0.0).toFloat().dp

    /**
     * Returns [text] with its `texts` override applied, if any, and every `icons` key found in it
     * replaced by that key's value.
     */
    fun text(text: String): String {
        // Record texts seen while editing.
        if (editing) {
            seen.add(text)
        }
        // With no override, the text itself is kept.
        val replaced = section("texts")?.optString(text, text) ?: text
        val icons = section("icons")
        return if (icons == null) replaced else {
            // Icon keys are applied in key order, so a replacement that contains a later key is
            // replaced again.
            icons.keys().asSequence().fold(replaced) { acc, icon ->
                if (!acc.contains(icon)) acc else acc.replace(icon, icons.getString(icon))
            }
        }
    }

    private fun parseColor(value: String): Color? {
        val hex = value.removePrefix("#")
        val argb = hex.toLongOrNull(16) ?: return null
        return when (hex.length) {
            // Six hex digits get full alpha, e.g. "#3EB489" becomes 0xFF3EB489; eight are taken as
            // ARGB.
            6 -> Color(0xFF000000L or argb)
            8 -> Color(argb)
            else -> null
        }
    }

    /**
     * Merges [over] into [base] in place: nested objects merge key by key, while any other value,
     * arrays included, replaces the old one whole, so an asset `order.signIn` list swaps out the
     * entire default list.
     */
    @Throws(JSONException::class)
    fun merge(base: JSONObject, over: JSONObject) {
        for (key in over.keys()) {
            val incoming = over.get(key)
            val existing = base.opt(key)
            if (incoming is JSONObject && existing is JSONObject) merge(existing, incoming) else base.put(key, incoming)
        }
    }
}

/** Shorthand for [Tweaks.text]. */
fun tr(text: String): String = Tweaks.text(text)
