/*
 * Returns a fresh random version 4 UUID as its 36-character hyphenated text.
 */
package com.allalin.articlelibrary.util.categories

import java.util.UUID

object TWXUUID {
    fun UUIDString(): String = UUID.randomUUID().toString()
}
