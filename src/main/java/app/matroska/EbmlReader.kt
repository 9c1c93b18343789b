/*
 * Reads EBML data from a file channel at explicit offsets, serving small reads from a 64 KB cache
 * window that is refilled only when the requested bytes fall outside it. Callers seek by assigning
 * position; each read starts there and advances it.
 */
package app.matroska

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Minimal forward-only EBML reader for a [FileChannel].
 * Does NOT buffer entire file — only reads what it needs.
 */
class EbmlReader(val channel: FileChannel) {
    /**
     * Assigning this is how callers seek; the cache window is rechecked against it on every read.
     */
    var position: Long = 0L
    val size: Long = channel.size()
    private val buffer = ByteBuffer.allocateDirect(64 * 1024) // 64 KB reusable
    /**
     * -1 means nothing is cached yet.
     */
    private var bufferStart: Long = -1
    private var bufferLength: Int = 0

    private fun fill(need: Int) {
        // Refills from position until need bytes arrive, the buffer fills or the channel ends;
        // fewer than need bytes throws.
        if (
            bufferStart < 0 ||
                position < bufferStart ||
                position + need > bufferStart + bufferLength
        ) {
            buffer.clear()
            var total = 0
            // Always attempt at least one read, even when nothing is needed.
            while (total < need || total == 0) {
                val n = channel.read(buffer, position + total)
                if (n <= 0) break
                total += n
                if (!buffer.hasRemaining()) break
            }
            bufferStart = position
            bufferLength = total
            if (bufferLength < need) throw IOException("end of file")
        }
    }

    fun readByte(): Int {
        fill(1)
        val b = buffer.get((position - bufferStart).toInt()).toInt() and 0xFF
        position++
        return b
    }

    fun readBytes(n: Int): ByteArray {
        val result = ByteArray(n)
        // Larger reads bypass the cache and loop on the channel directly.
        if (n <= buffer.capacity()) {
            fill(n)
            // A duplicate lets the copy start at an offset without moving the shared buffer's own
            // position.
            val dup = buffer.duplicate()
            dup.position((position - bufferStart).toInt())
            dup.get(result, 0, n)
        } else {
            val bb = ByteBuffer.wrap(result)
            var total = 0
            while (total < n) {
                val read = channel.read(bb, position + total)
                if (read <= 0) throw IOException("end of file")
                total += read
            }
        }
        position += n
        return result
    }

    fun readElementId(): Long {
        val first = readByte()
        val length =
            when {
                // The first set bit gives the length and stays in the id: 0xA3 is the 1-byte id
                // 163, 0x1A starts a 4-byte id.
                first and 0x80 != 0 -> 1
                first and 0x40 != 0 -> 2
                first and 0x20 != 0 -> 3
                first and 0x10 != 0 -> 4
                else -> throw IOException("bad element id")
            }
        var id = first.toLong()
        repeat(length - 1) { id = (id shl 8) or readByte().toLong() }
        return id
    }

    fun tryReadElementId(): Long? {
        if (position >= size) return null
        // On failure position may already be past the bytes consumed.
        return try {
            readElementId()
        } catch (e: IOException) {
            null
        }
    }

    fun readSize(): Long {
        val first = readByte()
        var length = 1
        var mask = 0x80
        while (length <= 8 && (first and mask) == 0) {
            mask = mask shr 1
            length++
        }
        if (length > 8) throw IOException("bad size")

        var value = (first and (mask - 1)).toLong()
        // All-ones value bits mean unknown size: 0xFF gives -1, 0x81 gives 1, and 0x40 0x02 gives
        // 2.
        var isUnknown = (first and (mask - 1)) == (mask - 1)
        repeat(length - 1) {
            val b = readByte()
            if (b != 0xFF) isUnknown = false
            value = (value shl 8) or b.toLong()
        }
        return if (isUnknown) -1L else value
    }

    /**
     * Leading and trailing NUL padding is trimmed.
     */
    fun readString(n: Int): String = String(readBytes(n), Charsets.ISO_8859_1).trim('\u0000')

    fun readUnsigned(n: Int): Long {
        val len = if (n > 8) 8 else n
        var value = 0L
        repeat(len) { value = (value shl 8) or readByte().toLong() }
        // Bytes past the eighth are skipped, not folded in.
        if (n > 8) position += (n - 8)
        return value
    }
}
