/*
 * Gives names to the app's colors, each looked up by key in the "colors" group of Tweaks.
 */
package com.zalnora.android

object Mint {
    /**
     * These are getters rather than stored values, so every read calls Tweaks again and nothing is
     * cached here.
     */
    val mint500 get() = Tweaks.color("colors", "mint500")
    val mint600 get() = Tweaks.color("colors", "mint600")
    val mint100 get() = Tweaks.color("colors", "mint100")
    val forest900 get() = Tweaks.color("colors", "forest900")
    val forest800 get() = Tweaks.color("colors", "forest800")
    val night get() = Tweaks.color("colors", "night")
    val surface get() = Tweaks.color("colors", "surface")
    val danger get() = Tweaks.color("colors", "danger")
    val toolbarButton get() = Tweaks.color("colors", "toolbarButton")
}
