/*
 * Reads a tar stream entry by entry, walking 512-byte headers. next() consumes GNU long-name and
 * PAX extended headers to set the name of the following entry and skips global PAX headers. It
 * returns the first other header as an Entry. The fields remaining and padding record how many
 * data and padding bytes of that entry are still unread. copyEntryTo drains the data, and the next
 * call to next() skips whatever is left, so content can only be read before moving on. A zero
 * header block or a clean end of stream ends the archive, while truncation inside a header or data
 * raises EOFException.
 */
package com.beltedor.telemetrics.core

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Lecteur de tar en flux, gérant les en-têtes USTAR et les extensions
 * GNU/PAX pour les noms longs.
 */
class TarReader(private val input: InputStream) {

    data class Entry(val name: String, val size: Long, val type: Char)

    /**
     * Data bytes of the current entry not yet read by copyEntryTo; next() skips them.
     */
    private var remaining = 0L
    /**
     * Zero bytes after the current entry's data, up to the next 512-byte boundary.
     */
    private var padding = 0L

    /** Entrée suivante, ou null en fin d'archive. Appeler [copyEntryTo] avant de relire. */
    fun next(): Entry? {
        // Skips the unread data and padding of the previous entry so the stream sits on the next
        // header.
        skipFully(remaining + padding)
        remaining = 0L
        padding = 0L
        var longName: String? = null
        while (true) {
            val header = ByteArray(512)
            if (!readBlock(header)) return null
            // Only the first all-zero block is read; the archive ends there.
            if (header.all { it == 0.toByte() }) return null // bloc de fin
            val name = header.cString(0, 100)
            val size = header.parseOctal(124, 12)
            val type = header[156].toInt().toChar()
            val prefix = if (header.cString(257, 6).startsWith("ustar")) {
                header.cString(345, 155)
            } else ""
            // Data fill whole 512-byte blocks: size 1000 gives pad 24, and size 1024 gives pad 0.
            val pad = (512 - size % 512) % 512
            when (type) {
                'L' -> { // GNU : le suivant porte un nom long
                    // Kept in longName and used for the next regular entry in place of its header
                    // name and prefix.
                    longName = String(readBytes(size), Charsets.UTF_8).trimEnd('\u0000')
                    skipFully(pad)
                }
                'x' -> { // PAX : enregistrements "longueur clé=valeur"
                    val pax = String(readBytes(size), Charsets.UTF_8)
                    skipFully(pad)
                    // Only the path record is taken from the extended header; other keys are
                    // ignored.
                    val m = Regex("""\d+ path=([^\n]*)\n""").find(pax)
                    if (m != null) longName = m.groupValues[1]
                }
                'g' -> skipFully(size + pad) // PAX global, ignoré
                else -> {
                    remaining = size
                    padding = pad
                    val full = longName
                        ?: if (prefix.isNotEmpty()) "$prefix/$name" else name
                    // A NUL type byte is reported as '0'.
                    return Entry(full, size, if (type == '\u0000') '0' else type)
                }
            }
        }
    }

    /** Recopie le contenu de l'entrée courante dans [out]. */
    fun copyEntryTo(out: OutputStream) {
        val buf = ByteArray(65536)
        while (remaining > 0) {
            // Never reads past the entry's data, so padding stays for next() to skip.
            val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (n < 0) throw EOFException("archive tronquée")
            out.write(buf, 0, n)
            remaining -= n
        }
    }

    private fun readBlock(b: ByteArray): Boolean {
        var off = 0
        while (off < b.size) {
            val n = input.read(b, off, b.size - off)
            if (n < 0) {
                // End of stream exactly at a block boundary means end of archive; inside a header
                // it is an error.
                if (off == 0) return false
                throw EOFException("en-tête tronqué")
            }
            off += n
        }
        return true
    }

    private fun readBytes(size: Long): ByteArray {
        // Rejects negative sizes and sizes too large for a byte array before anything is read.
        if (size < 0 || size > Int.MAX_VALUE - 8) throw IOException("taille d'en-tête invalide : $size")
        val out = ByteArrayOutputStream(minOf(size, 8192L).toInt())
        val buf = ByteArray(8192)
        var left = size
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw EOFException()
            out.write(buf, 0, n)
            left -= n
        }
        return out.toByteArray()
    }

    private fun skipFully(n: Long) {
        val buf = ByteArray(8192)
        var left = n
        while (left > 0) {
            val r = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (r < 0) throw EOFException()
            left -= r
        }
    }

    private fun ByteArray.cString(off: Int, len: Int): String {
        var end = off
        while (end < off + len && this[end] != 0.toByte()) end++
        return String(this, off, end - off, Charsets.UTF_8)
    }

    private fun ByteArray.parseOctal(off: Int, len: Int): Long {
        // Variante GNU « base-256 » pour les tailles > 8 Gio.
        if (this[off].toInt() and 0x80 != 0) {
            var v = 0L
            // In base-256 the first byte only flags the format, and the remaining bytes are read
            // big-endian.
            for (i in off + 1 until off + len) v = v shl 8 or (this[i].toLong() and 0xff)
            return v
        }
        val s = cString(off, len).trim()
        // An empty or blank field gives size 0, and non-octal text makes toLong throw.
        return if (s.isEmpty()) 0 else s.toLong(8)
    }
}
