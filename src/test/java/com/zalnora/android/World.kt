package com.zalnora.android

import java.io.File

/** The stand-in core's world for a test: a fresh copy of the sample in stubs/hv_mobile/world. */
object World {
    /** The folder the surefire run names in HV_MOBILE_WORLD. */
    val dir = File(System.getenv("HV_MOBILE_WORLD") ?: "target/world")

    /** Starts from the sample world again, so no test sees another's changes. */
    fun reset() {
        dir.deleteRecursively()
        File("stubs/hv_mobile/world").copyRecursively(dir)
    }

    /** Every input the host received, one line each ("" before the first). */
    fun inputLog(): String = File(dir, "input.log").takeIf { it.exists() }?.readText() ?: ""
}
