package com.allalin.articlelibrary.kits

object TWXDebugKit {

    /** Set by the host for internal builds; events then carry is_internal = true. */
    var debugMode = false

    fun isDebugMode(): Boolean = debugMode
}
