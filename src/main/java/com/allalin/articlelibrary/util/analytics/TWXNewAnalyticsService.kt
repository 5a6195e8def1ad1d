/*
 * Gzips the UTF-8 bytes of a string in memory. The bytes are read only after use has closed the
 * gzip stream, which writes the trailer.
 */
package com.allalin.articlelibrary.util.analytics

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object TWXNewAnalyticsService {

    fun compressStringToGzip(text: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        return bytes.toByteArray()
    }
}
