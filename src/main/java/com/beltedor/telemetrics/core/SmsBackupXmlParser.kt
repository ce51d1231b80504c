package com.beltedor.telemetrics.core

import java.io.BufferedReader
import java.io.Reader

/**
 * Parses **SMS Backup & Restore** XML: `sms` elements for SMS and `mms` + `part`/`addr` children for
 * MMS. It is a small forward-only tokenizer, not a DOM/SAX parser. Character references and the
 * predefined entities (`&#233;`, `&#x27;`, `&quot;`, ...) are decoded; out-of-range code points are
 * kept as-is.
 */
object SmsBackupXmlParser {

    /** One imported SMS or MMS. */
    data class Item(
        val address: String,
        val dateMillis: Long,
        val outgoing: Boolean,
        val wordCount: Int,
        val charCount: Int,
        val mms: Boolean,
    )

    data class Result(
        val items: List<Item>,
        /** Messages found but with no usable direction, date or address (skipped, not imported). */
        val skipped: Int,
        /** First `smses`/`allsms` root tag of the document, null when none was found. */
        val rootTag: String?,
    )

    class Tag(
        val name: String,
        val attrs: Map<String, String>,
        val closing: Boolean,
        val selfClosing: Boolean,
    )

    /** 1 = received, 2 = sent; otherwise the low five bits decide (20 = received, 23 = sent), else null. */
    fun direction(type: Int?): Boolean? = when (type) {
        1 -> false
        2 -> true
        else -> when (type?.and(0x1F)) {
            20 -> false
            23 -> true
            else -> null
        }
    }

    /**
     * Dates are expected in milliseconds, but some files store seconds. Positive values below 10^11
     * are taken as seconds and scaled up.
     */
    private fun millis(raw: String?): Long? {
        val v = raw?.trim()?.toLongOrNull() ?: return null
        // For example, 1_700_000_000 becomes 1_700_000_000_000. Zero and negative values pass
        // through unchanged.
        return if (v in 1..99_999_999_999L) v * 1000 else v
    }

    fun parse(reader: Reader): Result {
        val items = ArrayList<Item>()
        var skipped = 0
        var rootTag: String? = null
        // MMS being assembled; only one is held at a time.
        var mmsAttrs: Map<String, String>? = null
        val mmsText = StringBuilder()
        var mmsFrom: String? = null
        var mmsTo: String? = null

        fun finishMms() {
            val a = mmsAttrs ?: return
            val out = direction(a["msg_box"]?.toIntOrNull())
            val date = millis(a["date"])
            // A multi-recipient address attribute keeps only its first entry: "111~222" gives
            // "111".
            val address = (if (out == true) mmsTo else mmsFrom) ?: a["address"]?.substringBefore('~')
            if (out != null && date != null && !address.isNullOrBlank() && address != "null") {
                val text = mmsText.toString().trim()
                items.add(Item(address, date, out, Text.wordCount(text), text.length, mms = true))
            } else {
                skipped++
            }
            mmsAttrs = null
            mmsText.clear()
            mmsFrom = null
            mmsTo = null
        }

        for (tag in tags(reader)) {
            // Only the first root tag is recorded. Root tags never reach the when below.
            if (!tag.closing && (tag.name == "smses" || tag.name == "allsms")) {
                if (rootTag == null) rootTag = tag.name
                continue
            }
            when {
                tag.closing -> {
                    // Closing tags other than </mms> carry no meaning here.
                    if (tag.name == "mms") finishMms()
                }
                tag.name == "sms" -> {
                    val out = direction(tag.attrs["type"]?.trim()?.toIntOrNull())
                    val date = millis(tag.attrs["date"])
                    val address = tag.attrs["address"]?.trim()
                    if (out != null && date != null && !address.isNullOrEmpty() && address != "null") {
                        // A literal "null" body counts as empty text.
                        val body = tag.attrs["body"]?.takeUnless { it == "null" } ?: ""
                        items.add(Item(address, date, out, Text.wordCount(body), body.length, mms = false))
                    } else {
                        skipped++
                    }
                }
                tag.name == "mms" -> {
                    // A new <mms> before the previous </mms> completes the open message first.
                    finishMms()
                    mmsAttrs = tag.attrs
                    // A self-closing <mms/> has no parts or addrs, so it is completed straight
                    // away.
                    if (tag.selfClosing) finishMms()
                }
                tag.name == "part" && mmsAttrs != null -> {
                    if (tag.attrs["ct"] == "text/plain") {
                        tag.attrs["text"]?.takeUnless { it == "null" }?.let {
                            // Parts are joined with a space; the trailing space is trimmed when
                            // the message is finished.
                            mmsText.append(it).append(' ')
                        }
                    }
                }
                tag.name == "addr" && mmsAttrs != null -> {
                    // type 137 = from, 151 = to
                    when (tag.attrs["type"]?.toIntOrNull()) {
                        137 -> mmsFrom = tag.attrs["address"]
                        // The first "to" address wins, while for "from" the last one wins.
                        151 -> if (mmsTo == null) mmsTo = tag.attrs["address"]
                    }
                }
            }
        }
        finishMms() // document truncated before </mms> still yields the half-read message
        return Result(items, skipped, rootTag)
    }

    /** Lazy tag stream; comments, CDATA, and the `<?xml ...?>` declaration are skipped. */
    private fun tags(reader: Reader): Sequence<Tag> = sequence {
        val src = if (reader is BufferedReader) reader else BufferedReader(reader, 64 * 1024)
        val body = StringBuilder()
        var c = src.read()
        while (c != -1) {
            if (c != '<'.code) {
                c = src.read()
                continue
            }
            body.setLength(0)
            // Read to the closing '>', honoring quoted attribute values (a body may contain '>').
            var quote = 0
            while (true) {
                c = src.read()
                if (c == -1) break
                if (quote != 0) {
                    if (c == quote) quote = 0
                } else if (c == '"'.code || c == '\''.code) {
                    quote = c
                } else if (c == '>'.code) {
                    break
                }
                // Quote characters are kept in the body so the ATTR regex can still find the
                // quoted values.
                body.append(c.toChar())
            }
            // Skips empty "<>", declarations, comments, CDATA and DOCTYPE.
            if (body.isEmpty() || body[0] == '?' || body[0] == '!') continue
            val inner = body.toString().trim()
            val closing = inner.startsWith("/")
            val selfClosing = inner.endsWith("/")
            val content = inner.removePrefix("/").removeSuffix("/").trim()
            val name = content.takeWhile { !it.isWhitespace() }
            val attrs = if (closing) emptyMap() else attributes(content.substring(name.length))
            yield(Tag(name, attrs, closing, selfClosing))
            // The stream ended inside this tag; the partial tag is still yielded before stopping.
            if (c == -1) break
        }
    }

    private val ATTR = Regex("""([A-Za-z_][\w:.-]*)\s*=\s*("([^"]*)"|'([^']*)')""")

    /** Parses `name="value"` / `name='value'` pairs, decoding entities in the values. */
    fun attributes(s: String): Map<String, String> {
        val out = HashMap<String, String>()
        // Group 3 holds a double-quoted value and group 4 a single-quoted one. For a repeated
        // attribute name, the last value wins.
        for (m in ATTR.findAll(s)) out[m.groupValues[1]] = decode(m.groups[3]?.value ?: m.groupValues[4])
        return out
    }

    private val ENTITY = Regex("""&(#x[0-9A-Fa-f]+|#[0-9]+|amp|lt|gt|quot|apos);""")

    /** Decodes the predefined XML entities and numeric character references. */
    fun decode(s: String): String {
        if ('&' !in s) return s
        val sb = StringBuilder(s.length)
        var last = 0
        for (m in ENTITY.findAll(s)) {
            sb.append(s, last, m.range.first)
            when (val e = m.groupValues[1]) {
                "amp" -> sb.append('&')
                "lt" -> sb.append('<')
                "gt" -> sb.append('>')
                "quot" -> sb.append('"')
                "apos" -> sb.append('\'')
                else -> {
                    val code = if (e.startsWith("#x")) e.substring(2).toIntOrNull(16) else e.substring(1).toIntOrNull()
                    // Numbers too large for Int give null from toIntOrNull, so they are also kept
                    // verbatim.
                    if (code != null && code <= 0x10FFFF) {
                        // Surrogate values go in as single chars, so a pair written as two
                        // references (&#xD83D;&#xDE00;) ends up adjacent and forms one character.
                        if (code in 0xD800..0xDFFF) sb.append(code.toChar()) else sb.appendCodePoint(code)
                    } else {
                        sb.append(m.value) // invalid code point: keep verbatim
                    }
                }
            }
            last = m.range.last + 1
        }
        sb.append(s, last, s.length)
        return sb.toString()
    }
}
